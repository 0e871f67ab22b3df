/*
 * Checks `PlaybackAudioGate`, which queues PCM16 playback end to end and keeps the microphone
 * blocked until a fixed echo tail has passed.
 */
package com.melvifen.codexnative.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackAudioGateTest {
    @Test
    fun chunksQueueEndToEndAndBlockUntilTheEchoTailEnds() {
        // The echo tail is 420 ms.
        val gate = PlaybackAudioGate(420)
        // 4 800 bytes of 16-bit mono at 24 kHz last 100 ms.
        assertEquals(1_520, gate.appendPcm16(4_800, 24_000, 1_000))
        assertTrue(gate.isBlocked(1_519))
        assertFalse(gate.isBlocked(1_520))
        // Queued after the 1100 end, so the end is 1200 and the gate opens at 1200 + 420.
        assertEquals(1_620, gate.appendPcm16(4_800, 24_000, 1_050))
        // `remainingMs` counts queued playback only: 1200 − 1150 = 50, without the tail.
        assertEquals(50, gate.remainingMs(1_150))
        // One byte is less than a sample and adds nothing; a rate of 0 is ignored.
        assertEquals(1_620, gate.appendPcm16(1, 24_000, 1_100))
        assertEquals(1_620, gate.appendPcm16(4_800, 0, 1_100))

        assertEquals(1_920, gate.extend(300))
        assertEquals(1_920, gate.extend(-50))
        // The extension moves playback's end to 1500, so 1500 − 1150 = 350.
        assertEquals(350, gate.remainingMs(1_150))
    }

    @Test
    fun clearReopensTheMicrophoneAndLaterAudioStartsOnArrival() {
        val gate = PlaybackAudioGate(420)
        gate.appendPcm16(48_000, 24_000, 1_000)
        gate.clear(1_200)
        assertFalse(gate.isBlocked(1_200))
        assertEquals(0, gate.remainingMs(1_200))
        // After `clear`, new audio starts at its own arrival: 5000 + 100 + 420.
        assertEquals(5_520, gate.appendPcm16(4_800, 24_000, 5_000))
        assertEquals(0, gate.remainingMs(6_000))
    }
}
