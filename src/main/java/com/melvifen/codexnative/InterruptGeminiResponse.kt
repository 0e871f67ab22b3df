/*
 * Function object whose no-argument call forwards to the activity's interruptGeminiResponse.
 */
package com.melvifen.codexnative

class InterruptGeminiResponse(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.interruptGeminiResponse()
    }
}
