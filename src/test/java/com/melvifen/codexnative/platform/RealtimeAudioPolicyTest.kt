/*
 * Checks `RealtimeAudioPolicy.resamplePcm16`, which linearly resamples little-endian PCM16 between
 * rates. The tests cover how it treats byte counts, rates and the last sample.
 */
package com.melvifen.codexnative.platform

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class RealtimeAudioPolicyTest {
    private fun pcm(vararg samples: Int) = ByteArray(samples.size * 2).also { bytes ->
        samples.forEachIndexed { i, s -> bytes[2 * i] = s.toByte(); bytes[2 * i + 1] = (s shr 8).toByte() }
    }

    @Test
    fun resamplingInterpolatesLittleEndianSamplesAndKeepsTheEnd() {
        val input = pcm(0, 300, -1000)
        // 16 kHz to 32 kHz: halfway samples are averaged, the final position reuses the last sample.
        assertArrayEquals(
            pcm(0, 150, 300, -350, -1000, -1000),
            RealtimeAudioPolicy.resamplePcm16(input, input.size, 16_000, 32_000),
        )
        // 480 samples at 48 kHz become 160 at 16 kHz, and a constant signal stays constant.
        val down = RealtimeAudioPolicy.resamplePcm16(pcm(*IntArray(480) { -1000 }), 960, 48_000, 16_000)
        assertArrayEquals(pcm(*IntArray(160) { -1000 }), down)
    }

    @Test
    fun oddCountsBadRatesAndEqualRates() {
        val input = pcm(1, 2, 3, 4)
        // 7 bytes is rounded down to 6, so three samples come out.
        assertArrayEquals(pcm(1, 2, 3), RealtimeAudioPolicy.resamplePcm16(input, 7, 24_000, 24_000))
        // A byte count past the array's end is limited to the array.
        assertArrayEquals(input, RealtimeAudioPolicy.resamplePcm16(input, 99, 24_000, 24_000))
        // One byte holds no whole sample, so nothing comes out; non-positive rates also give an
        // empty result.
        assertEquals(0, RealtimeAudioPolicy.resamplePcm16(input, 1, 24_000, 16_000).size)
        assertEquals(0, RealtimeAudioPolicy.resamplePcm16(input, 8, 0, 16_000).size)
        assertEquals(0, RealtimeAudioPolicy.resamplePcm16(input, 8, 24_000, -1).size)
        // At least one sample comes out.
        assertEquals(2, RealtimeAudioPolicy.resamplePcm16(input, 2, 48_000, 16_000).size)
    }
}
