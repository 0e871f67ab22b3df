/*
 * Saves each draft triple into preferences under three keys, in the destructured order of text,
 * start and end; apply writes asynchronously, so the latest emission wins.
 */
package com.melvifen.codexnative

import kotlinx.coroutines.flow.FlowCollector

internal class DraftPersister(
    private val viewModel: ConsoleViewModel,
) : FlowCollector<Triple<String, Int, Int>> {
    override suspend fun emit(value: Triple<String, Int, Int>) {
        val (draft, start, end) = value
        viewModel.preferences.edit()
            .putString("composer_draft", draft)
            .putInt("composer_selection_start", start)
            .putInt("composer_selection_end", end)
            .apply()
    }
}
