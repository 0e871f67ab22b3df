/*
 * Function object that forwards each Gemini Live status string to the view model.
 */
package com.melvifen.codexnative

internal class GeminiLiveStatusCallback(
    private val viewModel: ConsoleViewModel,
) : (String) -> Unit {
    override fun invoke(status: String) {
        viewModel.setVoiceConversationStatus(status)
    }
}
