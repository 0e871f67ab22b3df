/*
 * Function object that passes each voice command to the activity's local handler and returns its
 * Boolean result.
 */
package com.melvifen.codexnative

internal class GeminiLiveVoiceCommandHandler(
    private val activity: MainActivity,
) : (String) -> Boolean {
    override fun invoke(command: String): Boolean {
        return activity.handleAndroidLocalVoiceCommand(command)
    }
}
