/*
 * Passes each console state downstream as a triple of draft, selection start and selection end,
 * with no filtering, so repeated identical values pass through.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.ConsoleUiState

import kotlinx.coroutines.flow.FlowCollector

internal class DraftMappingCollector(
    private val collector: FlowCollector<Triple<String, Int, Int>>,
) : FlowCollector<ConsoleUiState> {
    override suspend fun emit(value: ConsoleUiState) {
        collector.emit(Triple(value.draft, value.draftSelectionStart, value.draftSelectionEnd))
    }
}
