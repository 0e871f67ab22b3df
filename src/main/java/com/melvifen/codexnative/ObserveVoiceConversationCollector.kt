/*
 * Flow collector that passes each emitted ConsoleUiState to the activity's
 * observeVoiceConversation, one value at a time, returning only after that call finishes.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.ConsoleUiState
import kotlinx.coroutines.flow.FlowCollector

class ObserveVoiceConversationCollector(
    private val activity: MainActivity,
) : FlowCollector<ConsoleUiState> {
    override suspend fun emit(value: ConsoleUiState) {
        activity.observeVoiceConversation(value)
    }
}
