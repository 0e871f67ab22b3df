/*
 * Accumulates streaming speech-transcription fragments into one pending text that a caller takes
 * exactly once. Each offer merges a fragment and returns a revision ticket. consume hands back the
 * text only if no offer, consume or reset has happened since that ticket, so a stale ticket yields
 * null. All public methods are synchronized on the instance.
 */
package com.melvifen.codexnative.platform

class GeminiInputTranscriptionBuffer {
    data class Ticket(val revision: Long)

    private var pending = ""
    /**
     * Bumped by every offer, consume and reset, so any ticket issued earlier no longer matches.
     */
    private var revision = 0L

    @Synchronized
    fun offer(value: String): Ticket? {
        val cleaned = value.replace(Regex(""), " ")
        // A leading whitespace character in the raw fragment tells merge to insert a space when no
        // word overlap is found.
        val spacingBoundary = cleaned
            .firstOrNull()
            ?.isWhitespace() == true
        val text = cleaned.trim()
        if (text.isBlank()) return null
        pending = merge(pending, text, spacingBoundary)
        revision += 1
        return Ticket(revision)
    }

    @Synchronized
    fun consume(ticket: Ticket): String? {
        if (ticket.revision != revision || pending.isBlank()) return null
        val text = pending
        pending = ""
        revision += 1
        return text
    }

    @Synchronized
    fun reset() {
        pending = ""
        revision += 1
    }

    private fun merge(
        current: String,
        incoming: String,
        spacingBoundary: Boolean
    ): String {
        if (current.isBlank()) return incoming
        val currentNorm = current.normalized()
        val incomingNorm = incoming.normalized()
        // A growing partial replaces the pending text and a shorter prefix of it is ignored, e.g.
        // "ouvre la" followed by "ouvre la porte" keeps "ouvre la porte".
        if (incomingNorm == currentNorm || incomingNorm.startsWith("$currentNorm ")) return incoming
        if (currentNorm.startsWith("$incomingNorm ")) return current
        val currentWords = current.split(*charArrayOf()).filter { it.isNotBlank() }
        val incomingWords = incoming.split(*charArrayOf()).filter { it.isNotBlank() }
        val currentKeys = currentWords.map { it.normalized() }
        val incomingKeys = incomingWords.map { it.normalized() }
        // A repeated command that starts over replaces the pending text.
        val replacesCommand = currentKeys.size > 1 &&
            incomingKeys.size > 1 &&
            currentKeys.first() == incomingKeys.first() &&
            currentKeys.first() in commandWords
        if (!replacesCommand) {
            // Join on the longest word overlap between the tail and the new head.
            for (overlap in minOf(currentKeys.size, incomingKeys.size) downTo 1) {
                // The largest overlap is tried first, so the longest repeated run of words is
                // dropped from the incoming side.
                if (currentKeys.takeLast(overlap) == incomingKeys.take(overlap)) {
                    return (currentWords + incomingWords.drop(overlap)).joinToString(" ")
                }
            }
            return if (spacingBoundary) "$current $incoming" else current + incoming
        }
        return incoming
    }

    private fun String.normalized() = lowercase().trim()

    private companion object {
        val commandWords = setOf(
            "appelle", "appele", "compose", "prepare", "passe", "lance", "ouvre", "demarre"
        )
    }
}
