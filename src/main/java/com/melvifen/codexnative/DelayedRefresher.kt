/*
 * For each signal, waits 450 ms and then refreshes the conversation with true, suspending the
 * collector meanwhile.
 */
package com.melvifen.codexnative

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class DelayedRefresher(
    private val viewModel: ConsoleViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        delay(450)
        viewModel.refreshConversation(true)
    }
}
