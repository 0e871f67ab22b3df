/*
 * Orders sessions by busy in descending order: b's value is compared before a's, so the larger
 * value sorts first.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.ConsoleSession

import kotlin.comparisons.compareValues

class BusyDescendingComparator : Comparator<ConsoleSession> {
    override fun compare(a: ConsoleSession, b: ConsoleSession): Int =
        compareValues(b.busy, a.busy)
}
