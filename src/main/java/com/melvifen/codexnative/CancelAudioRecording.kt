/*
 * Function object that forwards a no-argument call to the activity's cancelAudioRecording.
 */
package com.melvifen.codexnative

class CancelAudioRecording(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.cancelAudioRecording()
    }
}
