/*
 * Function object passing three nullable API keys and an access code to the activity's
 * toggleDuoLive, in the order received.
 */
package com.melvifen.codexnative

class ToggleDuoLive(
    private val activity: MainActivity,
) : (String?, String?, String?, String?) -> Unit {
    override fun invoke(
        chatgptApiKey: String?,
        geminiApiKey: String?,
        deepgramApiKey: String?,
        accessCode: String?,
    ) {
        activity.toggleDuoLive(chatgptApiKey, geminiApiKey, deepgramApiKey, accessCode)
    }
}
