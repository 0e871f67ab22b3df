/*
 * Starts a Gemini Live engine and reports a start failure only if that engine is still the current
 * one.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.platform.GeminiLiveConversation

internal suspend inline fun MainActivity.runGeminiLiveEngine(engine: GeminiLiveConversation) {
    try {
        engine.start()
    } catch (error: Throwable) {
        // The identity check keeps a replaced engine's failure from clearing its successor.
        if (geminiLiveConversation === engine) {
            geminiLiveConversation = null
            handleLiveEngineExit(error.message ?: "Gemini Live n’a pas pu démarrer.")
        }
    }
}
