/*
 * Feeds TabletLocalBargeInDetector synthetic level frames every 20 ms and checks the action
 * returned at each timestamp. observe fixes the argument order and defaults to a tablet, unmuted,
 * blocked, unpaused stream with silent output.
 */
package com.melvifen.codexnative.platform

import com.melvifen.codexnative.platform.TabletBargeInAction.CONFIRM_INTERRUPT
import com.melvifen.codexnative.platform.TabletBargeInAction.NONE
import com.melvifen.codexnative.platform.TabletBargeInAction.PAUSE_FOR_CONFIRMATION
import com.melvifen.codexnative.platform.TabletBargeInAction.RESUME_PLAYBACK
import org.junit.Assert.assertEquals
import org.junit.Test

class TabletLocalBargeInDetectorTest {
    private val detector = TabletLocalBargeInDetector()

    private fun observe(
        nowMs: Long,
        capture: Double,
        output: Double = 0.0,
        paused: Boolean = false,
        blocked: Boolean = true,
        tablet: Boolean = true,
        muted: Boolean = false,
    ) = detector.observe(tablet, muted, blocked, paused, capture, output, nowMs)

    /**
     * Fourteen quiet 0.01 frames run from 0 to 260 ms. The first 0.3 frame at 280 gives NONE, and
     * the second at 300 asks for the pause.
     */
    private fun calibrateQuietRoomAndPause() {
        (0L..260L step 20).forEach { assertEquals(NONE, observe(it, 0.01)) }
        assertEquals(NONE, observe(280, 0.3))
        assertEquals(PAUSE_FOR_CONFIRMATION, observe(300, 0.3))
    }

    @Test
    fun sustainedSpeechIsConfirmedAfterThePauseSettles() {
        // Each of these frames gives NONE, even at 0.9: a non-tablet device, a muted stream or
        // unblocked playback.
        assertEquals(NONE, observe(0, 0.9, tablet = false))
        assertEquals(NONE, observe(0, 0.9, muted = true))
        assertEquals(NONE, observe(0, 0.9, blocked = false))
        calibrateQuietRoomAndPause()
        // While playback has not reported paused, the detector keeps asking for the pause.
        assertEquals(PAUSE_FOR_CONFIRMATION, observe(320, 0.3, paused = false))
        assertEquals(NONE, observe(340, 0.3, paused = true))
        assertEquals(NONE, observe(420, 0.3, paused = true))
        assertEquals(NONE, observe(440, 0.3, paused = true))
        assertEquals(CONFIRM_INTERRUPT, observe(460, 0.3, paused = true))
        assertEquals(NONE, observe(480, 0.9))
    }

    @Test
    fun aTransientIsRejectedAfterTheTimeoutThenCoolsDown() {
        calibrateQuietRoomAndPause()
        (320L..760L step 20).forEach { assertEquals(NONE, observe(it, 0.005, paused = true)) }
        // Quiet frames run from 320 to 760 while paused, and resumption comes at 780. Loud 0.9
        // frames from 800 to 2360 then still give NONE.
        assertEquals(RESUME_PLAYBACK, observe(780, 0.005, paused = true))
        (800L..2_360L step 20).forEach { assertEquals(NONE, observe(it, 0.9)) }
    }

    @Test
    fun calibratedEchoIsIgnoredAndUnblockedPlaybackEndsTheConfirmation() {
        (0L..1_000L step 20).forEach { assertEquals(NONE, observe(it, 0.1, output = 0.5)) }
        assertEquals(NONE, observe(1_020, 0.3, output = 0.5))
        assertEquals(PAUSE_FOR_CONFIRMATION, observe(1_040, 0.3, output = 0.5))
        // Once playback is unblocked, the pending confirmation ends in RESUME_PLAYBACK.
        assertEquals(RESUME_PLAYBACK, observe(1_060, 0.3, blocked = false))
    }
}
