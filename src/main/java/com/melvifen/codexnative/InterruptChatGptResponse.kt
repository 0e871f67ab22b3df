/*
 * Function object whose no-argument call forwards to the activity's interruptChatGPTResponse.
 */
package com.melvifen.codexnative

class InterruptChatGptResponse(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.interruptChatGPTResponse()
    }
}
