/*
 * Wraps another session comparator and uses updatedAt, in descending order, to break its ties.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.ConsoleSession

import kotlin.comparisons.compareValues

class UpdatedAtDescendingComparator(private val comparator: Comparator<ConsoleSession>) : Comparator<ConsoleSession> {
    override fun compare(a: ConsoleSession, b: ConsoleSession): Int {
        val primary = comparator.compare(a, b)
        // The wrapped comparator's order always wins; only a tie falls through to updatedAt.
        if (primary != 0) return primary
        return compareValues(b.updatedAt, a.updatedAt)
    }
}
