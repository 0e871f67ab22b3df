/*
 * Turns per-frame microphone and model-output RMS into barge-in actions while model audio plays.
 * Each blocked-playback episode first calibrates echo, echo-gain and noise envelopes. It then
 * counts consecutive frames above a derived threshold, and two such frames request a pause. While
 * paused, quieter frames must persist to confirm the interrupt. Confirmation or rejection starts a
 * cooldown, and every exit clears per-episode state through resetPlayback.
 */
package com.melvifen.codexnative.platform

/**
 * Detects a local barge-in while the tablet plays model audio.
 * A transient candidate pauses playback only for a bounded local confirmation
 * window.
 */
internal class TabletLocalBargeInDetector(
    private val calibrationMs: Long = 280L,
    private val candidateFrames: Int = 2,
    private val confirmationSettleMs: Long = 120L,
    private val confirmationFrames: Int = 3,
    private val confirmationTimeoutMs: Long = 480L,
    private val minimumCandidateRms: Double = 0.025,
    private val minimumConfirmationRms: Double = 0.015,
    private val rejectedCooldownMs: Long = 1_600L,
) {
    /**
     * -1 means no episode has started; the first gated frame sets it, so calibration time counts
     * from there.
     */
    private var playbackStartedAt = -1L
    private var echoEnvelope = 0.0
    private var echoGainEnvelope = 0.0
    private var noiseEnvelope = 0.0
    private var candidateCount = 0
    private var confirmationStartedAt = -1L
    private var confirmationCount = 0
    private var confirmationThreshold = minimumConfirmationRms
    /**
     * Detection stays off until nowMs reaches this; only reset clears it early.
     */
    private var cooldownUntil = 0L

    @Synchronized
    fun observe(
        tablet: Boolean,
        muted: Boolean,
        playbackBlocked: Boolean,
        playbackPaused: Boolean,
        captureRms: Double,
        modelOutputRms: Double,
        nowMs: Long,
    ): TabletBargeInAction {
        if (confirmationStartedAt >= 0L) {
            return if (!tablet || muted || !playbackBlocked) {
                reject(nowMs)
            } else if (!playbackPaused) {
                TabletBargeInAction.PAUSE_FOR_CONFIRMATION
            } else {
                val rms = captureRms.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.0
                val age = nowMs - confirmationStartedAt
                // Frames inside the settle window are ignored, so the tail of the paused audio
                // cannot confirm; with defaults, counting runs from 120 to 480 ms.
                if (age >= confirmationSettleMs) {
                    // Only consecutive frames count; one quiet frame restarts from zero.
                    confirmationCount = if (rms >= confirmationThreshold) confirmationCount + 1 else 0
                    if (confirmationCount >= confirmationFrames) {
                        cooldownUntil = nowMs + rejectedCooldownMs
                        resetPlayback()
                        TabletBargeInAction.CONFIRM_INTERRUPT
                    } else if (age >= confirmationTimeoutMs) {
                        reject(nowMs)
                    } else {
                        TabletBargeInAction.NONE
                    }
                } else if (age >= confirmationTimeoutMs) {
                    reject(nowMs)
                } else {
                    TabletBargeInAction.NONE
                }
            }
        }
        if (!tablet || muted || !playbackBlocked || nowMs < cooldownUntil) {
            // Cooldown or mute keeps the calibrated envelopes; only the end of blocked playback
            // discards them.
            if (!playbackBlocked) resetPlayback()
            return TabletBargeInAction.NONE
        }
        // NaN or infinite levels read as silence; all other values are clamped to 0..1.
        val capture = captureRms.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.0
        val output = modelOutputRms.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: 0.0
        if (playbackStartedAt < 0L) playbackStartedAt = nowMs
        if (nowMs - playbackStartedAt < calibrationMs) {
            echoEnvelope = maxOf(capture, echoEnvelope * 0.96)
            if (output >= 0.02) {
                // Echo gain is sampled only when output is at least 0.02, so the capture/output
                // ratio never divides by a near-silent output.
                echoGainEnvelope = maxOf(capture / output, echoGainEnvelope * 0.96)
            }
            if (output < 0.015) noiseEnvelope = maxOf(capture, noiseEnvelope * 0.96)
            candidateCount = 0
            return TabletBargeInAction.NONE
        }
        val acousticEcho = echoGainEnvelope * output
        // Example: noise 0.01, echo 0.05, gain 0.5 and output 0.1 give max(0.025, 0.022, 0.062,
        // 0.064) = 0.064; the 0.14 cap keeps a loud echo estimate from blocking detection.
        val threshold = listOf(
            minimumCandidateRms,
            noiseEnvelope + 0.012,
            echoEnvelope + 0.012,
            acousticEcho + 0.014,
        ).maxOrNull()!!.coerceAtMost(0.14)
        candidateCount = if (capture >= threshold) {
            candidateCount + 1
        } else {
            if (capture < threshold) {
                // Only frames below threshold feed the envelopes, with a slower 0.985 decay, so a
                // speaking user does not raise the echo estimate.
                echoEnvelope = maxOf(capture, echoEnvelope * 0.985)
                if (output >= 0.02) {
                    echoGainEnvelope = maxOf(capture / output, echoGainEnvelope * 0.985)
                }
                if (output < 0.015) noiseEnvelope = maxOf(capture, noiseEnvelope * 0.985)
            }
            0
        }
        if (candidateCount < candidateFrames) return TabletBargeInAction.NONE
        confirmationStartedAt = nowMs
        confirmationCount = 0
        // This is lower than the candidate threshold because paused playback removes echo; e.g.
        // noise 0.01 and echo 0.08 give max(0.015, 0.018, 0.02) = 0.02.
        confirmationThreshold = maxOf(
            minimumConfirmationRms,
            noiseEnvelope + 0.008,
            (echoEnvelope * 0.25).coerceAtMost(0.03),
        )
        candidateCount = 0
        return TabletBargeInAction.PAUSE_FOR_CONFIRMATION
    }

    @Synchronized
    fun reset() {
        cooldownUntil = 0L
        resetPlayback()
    }

    @Synchronized
    fun rejectProbe(nowMs: Long) {
        reject(nowMs)
    }

    private fun reject(nowMs: Long): TabletBargeInAction {
        cooldownUntil = nowMs + rejectedCooldownMs
        resetPlayback()
        return TabletBargeInAction.RESUME_PLAYBACK
    }

    private fun resetPlayback() {
        playbackStartedAt = -1L
        echoEnvelope = 0.0
        echoGainEnvelope = 0.0
        noiseEnvelope = 0.0
        candidateCount = 0
        confirmationStartedAt = -1L
        confirmationCount = 0
        confirmationThreshold = minimumConfirmationRms
    }
}
