/*
 * Builds the realtime transcription session settings and resamples captured 16-bit PCM between
 * rates. It keeps no state, and the tablet flag picks between two fixed parameter sets.
 */
package com.melvifen.codexnative.platform

import kotlin.math.max
import org.json.JSONObject

object RealtimeAudioPolicy {
    /**
     * Both lists hold the same four rates, but the tablet list puts 16 kHz first.
     */
    private val phoneCaptureRates = intArrayOf(48_000, 44_100, 24_000, 16_000)
    private val tabletCaptureRates = intArrayOf(16_000, 48_000, 44_100, 24_000)

    fun captureRates(tablet: Boolean): IntArray = if (tablet) tabletCaptureRates else phoneCaptureRates

    /**
     * Returns a session.update event using server VAD with a 0.4 threshold and 300 ms of lead-in.
     * Tablets wait 600 ms of silence instead of 500, use far-field noise reduction and never
     * interrupt responses.
     */
    fun sessionUpdate(tablet: Boolean, clientManagedTurns: Boolean): JSONObject {
        val turnDetection = JSONObject()
            .put("type", "server_vad")
            .put("threshold", 0.4)
            .put("prefix_padding_ms", 300)
            .put("silence_duration_ms", if (tablet) 600 else 500)
            .put("create_response", !clientManagedTurns)
            .put("interrupt_response", !tablet)
        val input = JSONObject()
            .put("noise_reduction", JSONObject().put("type", if (tablet) "far_field" else "near_field"))
            .put("turn_detection", turnDetection)
        return JSONObject()
            .put("type", "session.update")
            .put("session", JSONObject()
                .put("type", "realtime")
                .put("audio", JSONObject().put("input", input)))
    }

    // Linear-interpolation resampling of little-endian 16-bit PCM.
    fun resamplePcm16(input: ByteArray, count: Int, sourceRate: Int, targetRate: Int): ByteArray {
        // Clamps count to the array and clears the low bit so only whole samples are read; for
        // example, 7 becomes 6.
        val readable = count.coerceIn(0, input.size) and 1.inv()
        if (readable == 0 || sourceRate <= 0 || targetRate <= 0) return ByteArray(0)
        if (sourceRate == targetRate) return input.copyOf(readable)
        val sourceSamples = readable / 2
        // Scales the sample count by the rate ratio, with at least one sample: 480 samples going
        // from 48 kHz to 24 kHz give 240, and output sample i then reads source position 2i.
        val targetSamples = max(1, (sourceSamples.toLong() * targetRate / sourceRate).toInt())
        val output = ByteArray(targetSamples * 2)
        for (index in 0 until targetSamples) {
            val sourcePosition = index.toDouble() * sourceRate / targetRate
            val left = sourcePosition.toInt().coerceIn(0, sourceSamples - 1)
            val right = (left + 1).coerceAtMost(sourceSamples - 1)
            val fraction = sourcePosition - left
            val leftSample = input.sample(left)
            val rightSample = input.sample(right)
            val sample = ((leftSample * (1.0 - fraction)) + (rightSample * fraction))
                .toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            output[index * 2] = (sample and 0xff).toByte()
            output[index * 2 + 1] = ((sample ushr 8) and 0xff).toByte()
        }
        return output
    }

    private fun ByteArray.sample(index: Int): Int {
        val offset = index * 2
        // The low byte is read unsigned, and the high byte is shifted and sign-extended through
        // Short, so the bytes 0xFF,0xFF read as -1.
        return (this[offset].toInt() and 0xff) or (this[offset + 1].toInt() shl 8).toShort().toInt()
    }
}
