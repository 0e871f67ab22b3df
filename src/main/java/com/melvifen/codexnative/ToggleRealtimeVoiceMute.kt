/*
 * Function object whose no-argument call forwards to the activity's toggleRealtimeVoiceMute.
 */
package com.melvifen.codexnative

class ToggleRealtimeVoiceMute(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.toggleRealtimeVoiceMute()
    }
}
