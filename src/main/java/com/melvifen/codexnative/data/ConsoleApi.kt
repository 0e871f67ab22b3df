package com.melvifen.codexnative.data

/**
 * The 10L keeps this Long: 315,360,000,000 ms overflows Int. Leap days are ignored.
 */
private const val DURABLE_SESSION_MS = 10L * 365 * 24 * 60 * 60 * 1000

/**
 * Returns the first match from the receiver down, or null if none.
 */
internal fun Throwable.attachmentReadFailure(): AttachmentReadException? {
    // Walk the cause chain; the seen set stops on cyclic causes.
    val seen = mutableSetOf<Throwable>()
    var current: Throwable? = this
    while (current != null && seen.add(current)) {
        if (current is AttachmentReadException) return current
        current = current.cause
    }
    return null
}
