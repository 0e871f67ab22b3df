/*
 * Checks `PlaybackLevelTimeline`, which places loudness levels on a playback clock. The levels
 * come either measured from PCM16 per 20 ms frame or given directly per chunk. Chunks queue end to
 * end, pauses shift what has not yet played, and `clear` empties the timeline.
 */
package com.melvifen.codexnative.platform

import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackLevelTimelineTest {
    /**
     * Each frame is 960 bytes, little-endian low byte first.
     */
    private fun frames(vararg levels: Int) = ByteArray(levels.size * 960).also { bytes ->
        // One 20 ms frame at 24 kHz is 480 samples of the given constant value.
        levels.forEachIndexed { frame, value ->
            for (i in 0 until 480) {
                bytes[frame * 960 + 2 * i] = value.toByte()
                bytes[frame * 960 + 2 * i + 1] = (value shr 8).toByte()
            }
        }
    }

    @Test
    fun pcmIsMeasuredPerFrameAndReadNearTheMoment() {
        val timeline = PlaybackLevelTimeline()
        // 16384 is half of full scale, so the frame reads 0.5; 8192 reads 0.25. The audio spans 11
        // × 20 = 220 ms from time 0.
        timeline.appendPcm16(frames(16_384, *IntArray(10) { 8_192 }), 24_000, 0)
        assertEquals(0.5, timeline.rmsNear(100), 1e-9)
        assertEquals(0.25, timeline.rmsNear(200), 1e-9)
        assertEquals(0.0, timeline.rmsNear(400), 0.0)
    }

    @Test
    fun levelsQueueEndToEndShiftWithPausesAndClear() {
        val timeline = PlaybackLevelTimeline()
        // Both chunks pass start 0, yet the second queues after the first: 0.5 covers 0–100 ms and
        // 0.1 covers 100–200 ms. The zero-rate chunk adds nothing.
        timeline.appendLevel(4_800, 24_000, 0.5, 0)
        timeline.appendLevel(4_800, 24_000, 0.1, 0)
        timeline.appendLevel(4_800, 0, 0.9, 0)
        assertEquals(0.1, timeline.rmsNear(300), 0.0)
        assertEquals(0.0, timeline.rmsNear(330), 0.0)

        // A pause at 50 ms for one second: the first level keeps playing, the second starts later.
        timeline.extendFrom(50, 1_000)
        assertEquals(0.5, timeline.rmsNear(1_000), 0.0)
        assertEquals(0.1, timeline.rmsNear(1_300), 0.0)
        // Appended after the shifted queue end of 1200, so 0.9 covers 1200–1300 ms.
        timeline.appendLevel(4_800, 24_000, 0.9, 0)
        assertEquals(0.9, timeline.rmsNear(1_420), 0.0)

        timeline.clear(5_000)
        // `clear` drops every queued level, including shifted ones.
        assertEquals(0.0, timeline.rmsNear(1_300), 0.0)
        timeline.appendLevel(4_800, 24_000, 0.3, 5_000)
        assertEquals(0.3, timeline.rmsNear(5_000), 0.0)
    }
}
