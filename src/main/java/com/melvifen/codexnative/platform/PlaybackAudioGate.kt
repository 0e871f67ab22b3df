package com.melvifen.codexnative.platform

import kotlin.math.max

/**
 * Tells how long model audio keeps the microphone blocked, on the elapsedRealtime clock. Chunks
 * are laid end to end from their arrival, as the player plays them, and the block lasts
 * minimumAcousticEchoMs past the end of the audio, while the speaker's echo dies away.
 */
internal class PlaybackAudioGate(private val minimumAcousticEchoMs: Long) {
    private var audioEndMs = 0L
    private var deadlineMs = 0L

    @Synchronized
    fun isBlocked(nowMs: Long): Boolean = nowMs < deadlineMs

    /** Returns the new deadline: 16-bit mono, so 4 800 bytes at 24 kHz add 100 ms. */
    @Synchronized
    fun appendPcm16(byteCount: Int, sampleRate: Int, nowMs: Long): Long {
        if (byteCount >= 2 && sampleRate > 0) {
            audioEndMs = max(audioEndMs, nowMs) + (byteCount / 2) * 1_000L / sampleRate
            deadlineMs = max(deadlineMs, audioEndMs + minimumAcousticEchoMs)
        }
        return deadlineMs
    }

    /** Forgets queued audio, so the microphone reopens at nowMs. */
    @Synchronized
    fun clear(nowMs: Long) {
        audioEndMs = nowMs
        deadlineMs = nowMs
    }

    /** Pushes the audio end and the deadline later by a pause; returns the new deadline. */
    @Synchronized
    fun extend(elapsedMs: Long): Long {
        val shift = elapsedMs.coerceAtLeast(0L)
        audioEndMs += shift
        deadlineMs += shift
        return deadlineMs
    }

    /** Time until the queued audio has finished playing, echo tail excluded; never negative. */
    @Synchronized
    fun remainingMs(nowMs: Long): Long = (audioEndMs - nowMs).coerceAtLeast(0L)
}
