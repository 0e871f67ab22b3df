/*
 * Function object forwarding a nullable API key to the activity's toggleGeminiLive.
 */
package com.melvifen.codexnative

class ToggleGeminiLive(
    private val activity: MainActivity,
) : (String?) -> Unit {
    override fun invoke(apiKey: String?) {
        activity.toggleGeminiLive(apiKey)
    }
}
