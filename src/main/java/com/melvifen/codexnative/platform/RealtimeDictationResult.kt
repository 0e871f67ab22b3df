/*
 * Holds the outcome of stop: the transcript, an optional WAV file and a fallback flag.
 */
package com.melvifen.codexnative.platform

import java.io.File

data class RealtimeDictationResult(
    val transcript: String,
    val audioFile: File?,
    val requiresFallback: Boolean
)
