package com.melvifen.codexnative

import org.junit.Assert.assertEquals
import org.junit.Test

class DictationTextTest {
    @Test
    fun insertDictationTextSpacesTheTranscriptAndPlacesTheCursor() {
        fun insert(text: String, start: Int, end: Int, transcript: String) =
            insertDictationText(DictationDraftSnapshot(text, start, end), transcript)

        assertEquals("ab x cd" to 4, insert("abcd", 2, 2, "x"))
        assertEquals("hello there" to 11, insert("hello world", 6, 11, " there "))
        assertEquals("hello x world" to 7, insert("hello world", 6, 6, "x"))
        // No space before leading punctuation of the transcript, nor before punctuation after it.
        assertEquals("Oui, bien sûr." to 13, insert("Oui.", 3, 3, ", bien sûr"))
        // Out-of-range bounds are clamped: an end before the start inserts at the start.
        assertEquals("abc x d" to 5, insert("abcd", 3, 1, "x"))
        assertEquals("x" to 1, insert("abcd", -4, 99, "x"))
        // A blank transcript leaves the draft and puts the cursor at the start of the selection.
        assertEquals("abc" to 1, insert("abc", 1, 2, "  "))
        val full = "a".repeat(80_000)
        assertEquals(full to 80_000, insert(full, 80_000, 80_000, "bonjour"))
    }

    @Test
    fun appendDictationTextJoinsWithOneSpaceWithinTheCap() {
        assertEquals("hi there", appendDictationText("hi  ", " there"))
        assertEquals("x", appendDictationText("   ", " x "))
        assertEquals("base", appendDictationText("base  ", "  "))
        val full = "a".repeat(80_000)
        assertEquals(full, appendDictationText(full, "b"))
    }
}
