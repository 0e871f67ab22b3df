/*
 * Holds dictation settings as an immutable value whose defaults apply to any field left out.
 */
package com.melvifen.codexnative.data

/**
 * Every property is a val, so changes go through copy.
 */
data class DictationSettings(
    val available: Boolean = false,
    val realtimeModel: String = "gpt-live-transcribe",
    val languages: List<String> = listOf("fr", "ar", "en"),
    val silenceMs: Int = 1800,
    val correctionEnabled: Boolean = true,
    val voiceCommandsEnabled: Boolean = false,
    val fallbackEnabled: Boolean = true,
    val delay: String = "low",
    val microphoneId: String = "",
    val logLevel: String = "errors",
    val glossary: List<String> = emptyList(),
)
