package com.melvifen.codexnative.data

/** Moteurs IA supportés : Codex, Claude ou Duo. */
object Engines {
    const val CODEX = "codex"
    const val CLAUDE = "claude"
    const val DUO = "duo"

    val all = listOf(CODEX, CLAUDE, DUO)

    /** Ramène une valeur libre vers un moteur connu (Codex par défaut). */
    fun normalize(value: String?): String = when (value?.lowercase()) {
        // Matching ignores case; null or unknown values fall through to CODEX, so the result is
        // always in all.
        CLAUDE -> CLAUDE
        DUO -> DUO
        else -> CODEX
    }

    /**
     * Unknown values go through normalize, so they are labelled Codex.
     */
    fun label(value: String?): String = when (normalize(value)) {
        CLAUDE -> "Claude"
        DUO -> "Duo Claude + Codex"
        else -> "Codex"
    }

    /** Nom court. */
    fun shortLabel(value: String?): String = when (normalize(value)) {
        CLAUDE -> "Claude"
        DUO -> "Duo"
        else -> "Codex"
    }
}
