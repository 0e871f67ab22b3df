package com.melvifen.codexnative.data

/** Remplissage courant de la fenêtre de contexte. */
data class ContextUsage(
    /** Jetons utilisés dans la fenêtre de contexte. */
    val usedTokens: Long,
    /** Jetons cumulés. */
    val cumulativeTokens: Long,
    /** Taille de la fenêtre de contexte du modèle. */
    val modelContextWindow: Long,
    /** Horodatage du dernier rapport. */
    val updatedAt: String = "",
) {
    /**
     * A window of zero or less gives 0; 150000 used of 100000 clamps to 1.
     */
    val usedFraction: Float
        get() = if (modelContextWindow > 0) (usedTokens.toDouble() / modelContextWindow).toFloat().coerceIn(0f, 1f) else 0f
    /**
     * Usage beyond the window gives 0, never a negative count.
     */
    val remainingTokens: Long get() = (modelContextWindow - usedTokens).coerceAtLeast(0)
}
