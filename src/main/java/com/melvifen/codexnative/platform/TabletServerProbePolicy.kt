/*
 * A transcript confirms the probe when its normalized speech is not blank.
 */
package com.melvifen.codexnative.platform

internal object TabletServerProbePolicy {
    fun confirmsTranscript(value: String): Boolean =
        VoiceCommandPolicy.normalizedSpeech(value).isNotBlank()
}
