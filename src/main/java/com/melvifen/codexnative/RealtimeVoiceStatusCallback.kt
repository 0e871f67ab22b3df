/*
 * Function object that forwards each realtime voice status string to the view model.
 */
package com.melvifen.codexnative

internal class RealtimeVoiceStatusCallback(
    private val viewModel: ConsoleViewModel,
) : (String) -> Unit {
    override fun invoke(status: String) {
        viewModel.setVoiceConversationStatus(status)
    }
}
