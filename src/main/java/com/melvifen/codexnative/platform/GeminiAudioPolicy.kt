/*
 * Resamples captured PCM16 audio to 16 kHz through the shared RealtimeAudioPolicy resampler.
 */
package com.melvifen.codexnative.platform

object GeminiAudioPolicy {
    val captureRates = intArrayOf()

    fun toNative16Khz(input: ByteArray, count: Int, sourceRate: Int): ByteArray =
        RealtimeAudioPolicy.resamplePcm16(input, count, sourceRate, 16000)
}
