/*
 * Checks mergeRecognitionSegment and recognitionTranscript. The first folds each speech
 * recognition result into a running list of segments. The second joins those segments and the
 * current partial result into one text.
 */
package com.melvifen.codexnative

import org.junit.Assert.assertEquals
import org.junit.Test

class RecognitionSegmentTest {
    @Test
    fun segmentsMergeRepeatsExtensionsAndOverlaps() {
        val segments = mutableListOf<String>()
        // Runs of spaces collapse and the ends are trimmed before the text is stored.
        mergeRecognitionSegment(segments, "  open   the file ")
        assertEquals(listOf("open the file"), segments)
        // A repeat in other case, a tail already contained in the segment and a blank result all
        // leave the list unchanged.
        mergeRecognitionSegment(segments, "OPEN THE FILE")
        mergeRecognitionSegment(segments, "the file")
        mergeRecognitionSegment(segments, "   ")
        assertEquals(listOf("open the file"), segments)
        // A result that extends the last segment replaces it.
        mergeRecognitionSegment(segments, "open the file now")
        assertEquals(listOf("open the file now"), segments)
        // The two-word overlap "file now" is merged, so only "please" is appended.
        mergeRecognitionSegment(segments, "file now please")
        assertEquals(listOf("open the file now please"), segments)
        // A one-word overlap is not enough: the candidate starts a new segment.
        mergeRecognitionSegment(segments, "please stop")
        assertEquals(listOf("open the file now please", "please stop"), segments)
    }

    @Test
    fun transcriptAppendsThePartialAndTightensPunctuation() {
        // The partial is trimmed and joined with a space, but a segment that starts with a comma
        // is joined with no space before it.
        assertEquals("oui, d'accord ok", recognitionTranscript(listOf("oui", ", d'accord"), " ok "))
        assertEquals("oui", recognitionTranscript(listOf("oui"), "  "))
    }
}
