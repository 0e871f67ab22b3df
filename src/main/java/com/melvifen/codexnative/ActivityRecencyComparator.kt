/*
 * Orders activities by the first present of last activity, finish and start times, compared with
 * compareValues, so an ascending sort puts the earliest first.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.AgentActivity

internal class ActivityRecencyComparator : Comparator<AgentActivity> {
    override fun compare(left: AgentActivity, right: AgentActivity): Int {
        val leftValue = left.lastActivityAt ?: left.finishedAt ?: left.startedAt.orEmpty()
        val rightValue = right.lastActivityAt ?: right.finishedAt ?: right.startedAt.orEmpty()
        return compareValues(leftValue, rightValue)
    }
}
