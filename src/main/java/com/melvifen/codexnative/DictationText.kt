/*
 * Folds successive speech-recognition results into a list of segments owned by the caller, then
 * renders that list as one transcript. mergeRecognitionSegment only reads and edits the last
 * segment, so repeated or growing results collapse into it while new speech is appended.
 */
package com.melvifen.codexnative

import java.util.Locale

fun mergeRecognitionSegment(segments: MutableList<String>, candidate: String) {
    val normalized = candidate.trim().replace(Regex("\\s+"), " ")
    if (normalized.isBlank()) return
    if (segments.isEmpty()) {
        segments.add(normalized)
        return
    }

    val previous = segments.last()
    val previousKey = previous.lowercase(Locale.getDefault())
    val candidateKey = normalized.lowercase(Locale.getDefault())
    when {
        // A candidate equal to, or contained in, the last segment adds nothing; the comparison
        // ignores case and runs after whitespace is collapsed.
        previousKey == candidateKey -> Unit
        previousKey.contains(candidateKey) -> Unit
        // A candidate that extends the last segment replaces it, so "hello" followed by "Hello
        // world" leaves ["Hello world"].
        candidateKey.contains(previousKey) -> segments[segments.lastIndex] = normalized
        else -> {
            val previousWords = previous.split(Regex("\\s+"))
            val candidateWords = normalized.split(Regex("\\s+"))
            // Longest run (at least two words) where the end of the previous segment repeats at the start of the candidate.
            val overlap = (minOf(previousWords.size, candidateWords.size) downTo 2)
                .firstOrNull { length ->
                    previousWords.takeLast(length).map { it.lowercase(Locale.getDefault()) } ==
                        candidateWords.take(length).map { it.lowercase(Locale.getDefault()) }
                } ?: 0
            // Example: "turn on the light" followed by "the light please" matches two words and
            // gives "turn on the light please", keeping the earlier segment's casing.
            if (overlap > 0) {
                segments[segments.lastIndex] = (previousWords + candidateWords.drop(overlap)).joinToString(" ")
            } else {
                segments.add(normalized)
            }
        }
    }
}

fun recognitionTranscript(segments: List<String>, partial: String = ""): String {
    // A blank partial is dropped, and whitespace before punctuation is removed, so "yes ," becomes
    // "yes,".
    return (segments + (partial.trim().takeIf { it.isNotBlank() } ?: ""))
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .replace(Regex("\\s+([,.;!?…])"), "$1")
        .trim()
}
