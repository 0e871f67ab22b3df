/*
 * Wraps a flow so that each collection filters upstream values through
 * ConversationFilterCollector.
 */
package com.melvifen.codexnative.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConversationFilterFlow(private val upstream: Flow<Int>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect call starts upstream collection anew.
        upstream.collect(ConversationFilterCollector(collector))
    }
}
