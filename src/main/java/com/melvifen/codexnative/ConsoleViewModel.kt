package com.melvifen.codexnative

private const val BILLING_POLL_INTERVAL_MS = 60_000L
private const val FALLBACK_POLL_INTERVAL_MS = 2_500L
private const val INITIAL_MESSAGE_LIMIT = 6
private const val METRICS_POLL_INTERVAL_MS = 15_000L
private const val OLDER_MESSAGE_LIMIT = 12

/**
 * Joins with one space after dropping base's trailing whitespace, capped at 80,000 chars: "hi  " +
 * " there" gives "hi there".
 */
fun appendDictationText(base: String, transcript: String): String {
    val prefix = base.trimEnd()
    val trimmed = transcript.trim()
    if (trimmed.isBlank()) return prefix.take(80_000)
    return (if (prefix.isBlank()) trimmed else "$prefix $trimmed").take(80_000)
}

fun insertDictationText(snapshot: DictationDraftSnapshot, transcript: String): Pair<String, Int> {
    // Bounds are clamped, so end is never before start.
    val start = snapshot.start.coerceIn(0, snapshot.text.length)
    val end = snapshot.end.coerceIn(start, snapshot.text.length)
    val trimmed = transcript.trim()
    if (trimmed.isBlank()) return snapshot.text.take(80_000) to start

    val left = snapshot.text.substring(0, start)
    val right = snapshot.text.substring(end)
    // Separate the insertion from neighbouring words, except next to whitespace or punctuation.
    val firstAddsSpace = left.isNotBlank() &&
        !left.last().isWhitespace() &&
        trimmed.firstOrNull() !in listOf(',', '.', ';', '!', '?', ':')
    val insertion = buildString {
        if (firstAddsSpace) append(' ')
        append(trimmed)
        if (right.isNotBlank() &&
            !right.first().isWhitespace() &&
            right.first() !in listOf(',', '.', ';', '!', '?', ':')
        ) append(' ')
    }
    val inserted = (left + insertion + right).take(80_000)
    // The cursor sits after the inserted text, before any added trailing space; the cap keeps it
    // within the text. "ab|cd" plus "x" gives "ab x cd", cursor 4.
    val cursor = (left.length + insertion.trimEnd().length).coerceAtMost(inserted.length)
    return inserted to cursor
}
