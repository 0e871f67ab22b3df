/*
 * Function object passing ChatGPT, Gemini and xAI keys plus an access code, all nullable, to
 * toggleVoiceConversation in that order.
 */
package com.melvifen.codexnative

class ToggleVoiceConversation(
    private val activity: MainActivity,
) : (String?, String?, String?, String?) -> Unit {
    override fun invoke(
        chatgptApiKey: String?,
        geminiApiKey: String?,
        xaiApiKey: String?,
        accessCode: String?,
    ) {
        activity.toggleVoiceConversation(chatgptApiKey, geminiApiKey, xaiApiKey, accessCode)
    }
}
