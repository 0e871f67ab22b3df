package com.melvifen.codexnative.platform

/** Tracks whether the current model turn was interrupted. */
internal class GeminiTurnState {
    @Volatile var discardModelAudio: Boolean = false
        private set
    @Volatile var interrupted: Boolean = false
        private set
    @Volatile var cancelledAwaitingCompletion: Boolean = false
        private set

    /** Sets every interruption flag for the current turn. */
    @Synchronized fun markInterrupted() {
        discardModelAudio = true
        interrupted = true
        cancelledAwaitingCompletion = true
    }

    /** Starts a normal turn with all flags cleared. */
    @Synchronized fun beginNormalTurn() = reset()

    /** Returns whether the finished turn was never interrupted, then clears all flags. */
    @Synchronized fun completeAndCanShare(): Boolean = (!discardModelAudio && !interrupted &&
        !cancelledAwaitingCompletion)
        .also { reset() }

    /**
     * Flags are volatile for lock-free reads, but change only through these synchronized methods.
     */
    @Synchronized fun reset() {
        discardModelAudio = false
        interrupted = false
        cancelledAwaitingCompletion = false
    }
}
