/*
 * Function object whose no-argument call forwards to the activity's toggleGeminiLiveMute.
 */
package com.melvifen.codexnative

class ToggleGeminiLiveMute(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.toggleGeminiLiveMute()
    }
}
