/*
 * Checks when fastReplyEffort offers a quick reasoning effort for a message, and which effort name
 * it picks from the offered list.
 */
package com.melvifen.codexnative

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FastReplyTest {
    private val efforts = listOf("low", "minimal", "high")

    @Test
    fun fastEffortOnlyForShortConversationalTextWithoutAttachments() {
        // The only nonzero second argument here gives null even for a short greeting, which
        // matches the test's attachment condition.
        assertNull(fastReplyEffort("Bonjour", 1, efforts))
        assertNull(fastReplyEffort("   ", 0, efforts))
        // At 189 characters the text is too long, even though it opens with a question word.
        assertNull(fastReplyEffort("pourquoi " + "a".repeat(180), 0, efforts))
        // An action verb, even accented and in a question, rules out a fast effort.
        assertNull(fastReplyEffort("Répare le serveur ?", 0, efforts))
        // A plain statement is rejected, while the greeting and the question form of similar
        // length below qualify.
        assertNull(fastReplyEffort("le rapport mensuel du serveur principal semble correct aujourd'hui", 0, efforts))

        assertEquals("minimal", fastReplyEffort("Bonjour, comment va le serveur principal de production ce matin", 0, efforts))
        assertEquals("minimal", fastReplyEffort("le serveur principal de production est il disponible ce matin ?", 0, efforts))
        assertEquals("minimal", fastReplyEffort("tout va bien", 0, efforts))
    }

    @Test
    fun fastEffortFallsBackToLowThenNull() {
        // Without "minimal" the result falls back to "low", matched ignoring case and returned in
        // lowercase.
        assertEquals("low", fastReplyEffort("tout va bien", 0, listOf("LOW", "high")))
        assertNull(fastReplyEffort("tout va bien", 0, listOf("high")))
    }
}
