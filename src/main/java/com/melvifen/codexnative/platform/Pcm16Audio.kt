package com.melvifen.codexnative.platform

import kotlin.math.sqrt

internal object Pcm16Audio {
    /**
     * RMS of little-endian 16-bit mono PCM, normalised to full scale (0..1). A trailing odd byte is
     * skipped, and fewer than two bytes give 0.
     */
    fun rms(audio: ByteArray): Double {
        val samples = audio.size / 2
        if (samples == 0) return 0.0
        var energy = 0.0
        for (index in 0 until samples) {
            val sample = ((audio[index * 2 + 1].toInt() shl 8) or (audio[index * 2].toInt() and 0xff))
                .toShort().toDouble()
            energy += sample * sample
        }
        return sqrt(energy / samples) / 32768.0
    }
}
