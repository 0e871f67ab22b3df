/*
 * Defines a fixed light palette, per-engine colour sets chosen by provider string, and a
 * composable that wraps content in MaterialTheme with that palette. The engine lookups lowercase
 * the provider and fall back to the codex colours for null or any unknown value, so "Claude" gets
 * the claude set while "gpt" gets the codex set. CodexColors is built once and is the only scheme
 * CodexNativeTheme ever passes.
 */
package com.melvifen.codexnative.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Ink is the text colour on both background and surface in CodexColors below.
 */
val Ink = Color(0xFF111A22)
val Paper = Color(0xFFF7F4ED)
val PaperElevated = Color(0xFFFFFCF7)
val Accent = Color(0xFFC86738)
val Moss = Color(0xFF496B5A)
val Muted = Color(0xFF68737A)

// Engine identity colors.
val EngineClaude = Color(0xFF3F6EC4)
val EngineClaudeSoft = Color(0xFFE8EEFB)
val EngineClaudeInk = Color(0xFF24457F)
val EngineCodex = Color(0xFF1F8A63)
val EngineCodexSoft = Color(0xFFE3F5EE)
val EngineCodexInk = Color(0xFF146346)
val EngineDuo = Color(0xFF7A53B8)
val EngineDuoSoft = Color(0xFFEFE9FA)
val EngineDuoInk = Color(0xFF4D3184)

/** Colour associated with an engine provider ("codex" default, "claude", or "duo"). */
fun engineColor(provider: String?): Color = when (provider?.lowercase()) {
    "claude" -> EngineClaude
    "duo" -> EngineDuo
    else -> EngineCodex
}

/** Pale tint of the engine colour. */
fun engineSoftColor(provider: String?): Color = when (provider?.lowercase()) {
    "claude" -> EngineClaudeSoft
    "duo" -> EngineDuoSoft
    else -> EngineCodexSoft
}

/** Dark on-tone of the engine colour. */
fun engineInkColor(provider: String?): Color = when (provider?.lowercase()) {
    "claude" -> EngineClaudeInk
    "duo" -> EngineDuoInk
    else -> EngineCodexInk
}

/**
 * Roles not listed here keep the defaults of lightColorScheme.
 */
private val CodexColors = lightColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDDCC),
    onPrimaryContainer = Color(0xFF48200D),
    secondary = Moss,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD2E8DA),
    onSecondaryContainer = Color(0xFF132B20),
    background = Paper,
    onBackground = Ink,
    surface = PaperElevated,
    onSurface = Ink,
    surfaceVariant = Color(0xFFEDE8DF),
    onSurfaceVariant = Color(0xFF4D565B),
    error = Color(0xFFB3261E),
    outline = Color(0xFFB9B1A6),
)

@Composable
fun CodexNativeTheme(content: @Composable () -> Unit) {
    // Only the colour scheme is overridden, so typography and shapes stay at MaterialTheme
    // defaults.
    MaterialTheme(
        colorScheme = CodexColors,
        content = content,
    )
}
