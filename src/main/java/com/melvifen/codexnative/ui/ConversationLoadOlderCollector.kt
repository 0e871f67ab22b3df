/*
 * Calls onLoadOlder once for each emitted value and ignores the value itself.
 */
package com.melvifen.codexnative.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ConversationLoadOlderCollector(
    private val onLoadOlder: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        onLoadOlder()
    }
}
