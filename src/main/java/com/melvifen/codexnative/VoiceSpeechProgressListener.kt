/*
 * Text-to-speech progress listener that tells the activity an utterance has ended. It handles
 * completion and the deprecated error callback the same way and ignores the utterance id.
 */
package com.melvifen.codexnative

import android.speech.tts.UtteranceProgressListener

class VoiceSpeechProgressListener(
    private val activity: MainActivity,
) : UtteranceProgressListener() {
    /**
     * Start events need no handling here.
     */
    override fun onStart(utteranceId: String?) = Unit

    override fun onDone(utteranceId: String?) {
        activity.onVoiceSpeechFinished()
    }

    @Deprecated("Android compatibility callback")
    override fun onError(utteranceId: String?) {
        activity.onVoiceSpeechFinished()
    }
}
