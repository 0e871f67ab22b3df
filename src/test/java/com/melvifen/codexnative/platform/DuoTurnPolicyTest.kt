/*
 * Checks the two rules of `DuoTurnPolicy`. One builds the prompt sent to Gemini from the user's
 * words and ChatGPT's answer; the other decides whether a retry still belongs to the current turn.
 */
package com.melvifen.codexnative.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DuoTurnPolicyTest {
    @Test
    fun geminiPromptFollowsNumbersThenChatGptsAnswer() {
        val only = { n: Long -> "Réponds uniquement par $n. Aucun autre mot, aucun préambule." }
        // The answer " 41. " is trimmed and read as 41, so Gemini is asked for 42.
        assertEquals(only(42), DuoTurnPolicy.promptForGemini("compte avec moi", " 41. "))
        // With no number in the answer, the user's 10 leads to a request for 12.
        assertEquals(only(12), DuoTurnPolicy.promptForGemini("10", "Voici ma réponse"))
        // A user number of 999999999 with an empty answer is passed on unchanged, with no counting
        // prompt.
        assertEquals("999999999", DuoTurnPolicy.promptForGemini("999999999", ""))
        // Blank answers yield the user's text, trimmed.
        assertEquals("quelle heure est-il", DuoTurnPolicy.promptForGemini(" quelle heure est-il ", "  "))
        val ordered = DuoTurnPolicy.promptForGemini("Salut", "Bonjour Alex")
        assertTrue(ordered.startsWith("Tour Duo ordonné. Alex a demandé : Salut\nChatGPT a répondu en premier : Bonjour Alex\n"))
    }

    @Test
    fun retryBelongsOnlyToTheSameTurnWithAnEmptyVoiceMode() {
        // The voice-mode literal is empty in the first commit: only "" matches, so a duo retry
        // ("duo" mode) never belongs to the current turn.
        assertTrue(DuoTurnPolicy.retryBelongsToCurrentTurn(3, 3, ""))
        assertFalse(DuoTurnPolicy.retryBelongsToCurrentTurn(3, 3, "duo"))
        // An earlier turn number never matches, even with the empty mode.
        assertFalse(DuoTurnPolicy.retryBelongsToCurrentTurn(2, 3, ""))
    }
}
