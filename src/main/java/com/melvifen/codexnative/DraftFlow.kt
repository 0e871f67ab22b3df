/*
 * Presents the console state as draft text and selection bounds; each collection collects the
 * upstream anew through a mapping collector.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.ConsoleUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DraftFlow(
    private val upstream: Flow<ConsoleUiState>,
) : Flow<Triple<String, Int, Int>> {
    override suspend fun collect(collector: FlowCollector<Triple<String, Int, Int>>) {
        upstream.collect(DraftMappingCollector(collector))
    }
}
