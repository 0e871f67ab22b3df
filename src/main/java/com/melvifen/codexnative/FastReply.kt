/*
 * Chooses a low reasoning effort for short, chat-like messages. The text is first stripped of
 * accents, lowercased and space-collapsed so the French keyword patterns can match unaccented
 * forms. fastReplyEffort returns null whenever the message should take the normal path.
 */
package com.melvifen.codexnative

import java.text.Normalizer
import java.util.Locale

/**
 * The words are written without accents because they are only matched against normalized text.
 */
private val actionWords = Regex(
    "\\b(fais|fait|lance|installe|configure|modifie|corrige|repare|verifie|controle|" +
        "teste|cherche|supprime|efface|arrete|redemarre|ouvre|ferme|envoie|publie|deploie|" +
        "travaille|cree|construis|telecharge|audit|diagnostic|analyse|administre)\\b",
)

private val conversationalStarts = Regex(
    "^(salut|bonjour|bonsoir|merci|oui|non|d'accord|ok|c'est quoi|ca veut dire|" +
        "est-ce que|peux-tu me dire|dis-moi|pourquoi|comment|qui|ou|quand|combien|quel|quelle)\\b",
)

fun normalizedFastReplyText(value: String): String {
    val withoutAccents = Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
    return withoutAccents
        .lowercase(Locale.FRANCE)
        .replace(Regex("\\s+"), " ")
        .trim()
}

fun fastReplyEffort(
    text: String,
    attachmentCount: Int,
    supportedEfforts: List<String>,
): String? {
    val normalized = normalizedFastReplyText(text)
    if (attachmentCount != 0 || normalized.isBlank() || normalized.length > 180) return null
    // Any action verb anywhere in the text rules out the fast path, even inside a question.
    if (actionWords.containsMatchIn(normalized)) return null

    val looksConversational = conversationalStarts.containsMatchIn(normalized) ||
        normalized.endsWith("?") ||
        normalized.split(' ').size <= 5
    if (!looksConversational) return null

    // Prefers "minimal" over "low", matching case-insensitively, and returns null if neither is
    // supported.
    return listOf("minimal", "low").firstOrNull { fast ->
        supportedEfforts.any { it.equals(fast, ignoreCase = true) }
    }
}
