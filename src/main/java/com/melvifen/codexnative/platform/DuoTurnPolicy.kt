/*
 * Builds the prompt strings for Duo mode, where ChatGPT answers first and Gemini follows, and
 * decides whether a retry still matches the live turn.
 */
package com.melvifen.codexnative.platform

object DuoTurnPolicy {
    fun retryBelongsToCurrentTurn(
        turnId: Long, currentTurnId: Long, voiceMode: String
    ) = voiceMode.isEmpty() && turnId == currentTurnId

    fun peerContext(provider: String, text: String) =
        "Contexte interne du mode Duo, sans répondre maintenant : ${provider.trim()} vient de dire : ${text.trim()}"

    fun promptForGemini(userText: String, chatGptAnswer: String): String {
        val user = userText.trim()
        val answer = chatGptAnswer.trim()

        fun wholeNumber(value: String) =
            value.removeSuffix(".").trim().toLongOrNull()

        val chatGptNumber = wholeNumber(answer)
        val userNumber = wholeNumber(user)
        // A bare number from ChatGPT is continued by one, e.g. "41." gives 42; failing that, a
        // bare user number gets two added, and each case needs the value under its limit.
        val directedReply =
            when {
                chatGptNumber != null && chatGptNumber < 999_999_999L -> chatGptNumber + 1
                userNumber != null && userNumber < 999_999_998L -> userNumber + 2
                else -> null
            }
        directedReply?.let { return "Réponds uniquement par $it. Aucun autre mot, aucun préambule." }
        // With no ChatGPT answer, Gemini simply receives the user's text.
        if (answer.isBlank()) return user
        return "Tour Duo ordonné. Alex a demandé : $user\n" +
                "ChatGPT a répondu en premier : $answer\n" +
                "À toi maintenant : apporte ton analyse complémentaire, sans répéter mot pour mot ChatGPT et sans appeler Codex sauf demande explicite de Alex."
    }
}
