package com.melvifen.codexnative.platform

import kotlin.math.max

// Played audio is measured in 20 ms frames.
private const val FRAME_MS = 20
// rmsNear looks this far either side of the moment, for the player's and the room's delay.
private const val NEAR_MS = 120L
// Levels that ended longer ago than this are dropped.
private const val HISTORY_MS = 5_000L

/**
 * The RMS level of played audio along the elapsedRealtime clock. Audio is laid end to end from its
 * arrival, as the player plays it, so rmsNear(now) gives the level heard at that moment.
 */
internal class PlaybackLevelTimeline {
    private class Level(var startMs: Long, var endMs: Long, val rms: Double)

    private val levels = ArrayDeque<Level>()
    private var endMs = 0L

    /** 16-bit little-endian mono PCM, measured frame by frame. */
    @Synchronized
    fun appendPcm16(chunk: ByteArray, sampleRate: Int, nowMs: Long) {
        if (sampleRate <= 0) return
        val frameBytes = max(2, sampleRate * FRAME_MS / 1_000 * 2)
        var offset = 0
        while (offset + 1 < chunk.size) {
            val count = minOf(frameBytes, chunk.size - offset)
            add(count, sampleRate, Pcm16Audio.rms(chunk.copyOfRange(offset, offset + count)), nowMs)
            offset += count
        }
    }

    /** A level measured elsewhere, for byteCount bytes of 16-bit mono audio. */
    @Synchronized
    fun appendLevel(byteCount: Int, sampleRate: Int, rms: Double, startMs: Long) {
        if (sampleRate <= 0) return
        add(byteCount, sampleRate, rms, startMs)
    }

    /** The loudest level played within NEAR_MS of nowMs; 0 when nothing was playing. */
    @Synchronized
    fun rmsNear(nowMs: Long): Double = levels
        .filter { it.startMs <= nowMs + NEAR_MS && it.endMs >= nowMs - NEAR_MS }
        .maxOfOrNull { it.rms } ?: 0.0

    @Synchronized
    fun clear(nowMs: Long) {
        levels.clear()
        endMs = nowMs
    }

    /**
     * Shifts everything after startMs later by elapsedMs, for playback held by a pause. A level
     * that was playing at startMs keeps playing for elapsedMs longer.
     */
    @Synchronized
    fun extendFrom(startMs: Long, elapsedMs: Long) {
        val shift = elapsedMs.coerceAtLeast(0L)
        for (level in levels) {
            if (level.startMs >= startMs) level.startMs += shift
            if (level.endMs > startMs) level.endMs += shift
        }
        if (endMs > startMs) endMs += shift
    }

    private fun add(byteCount: Int, sampleRate: Int, rms: Double, startMs: Long) {
        val durationMs = (byteCount / 2) * 1_000L / sampleRate
        if (durationMs <= 0L) return
        val start = max(endMs, startMs)
        endMs = start + durationMs
        levels.addLast(Level(start, endMs, rms))
        while (levels.isNotEmpty() && levels.first().endMs < startMs - HISTORY_MS) levels.removeFirst()
    }
}
