/*
 * Result of VoiceCommandPolicy.targets, where a true both forces chatGPT and gemini true.
 */
package com.melvifen.codexnative.platform

internal data class VoiceTargets(
    val chatGPT: Boolean,
    val gemini: Boolean,
    val both: Boolean,
)
