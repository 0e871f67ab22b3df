/*
 * Session id, optional model settings and a voice mode that defaults to "single".
 */
package com.melvifen.codexnative.platform

data class VoiceCodexContext(
    val sessionId: String,
    val model: String?,
    val effort: String?,
    val permissionMode: String?,
    val voiceMode: String = "single",
)
