/*
 * Passes on values of 1 or less, such as 0 and 1, and drops 2.
 */
package com.melvifen.codexnative.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ConversationFilterCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value <= 1) collector.emit(value)
    }
}
