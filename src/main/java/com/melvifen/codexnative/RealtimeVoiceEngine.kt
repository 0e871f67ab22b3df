/*
 * Starts a ChatGPT Live engine and reports a start failure only if that engine is still the
 * current one.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.platform.RealtimeVoiceConversation

internal suspend inline fun MainActivity.runRealtimeVoiceEngine(engine: RealtimeVoiceConversation) {
    try {
        engine.start()
    } catch (error: Throwable) {
        // The identity check keeps a replaced engine's failure from clearing its successor.
        if (realtimeVoiceConversation === engine) {
            realtimeVoiceConversation = null
            handleLiveEngineExit(error.message ?: "ChatGPT Live n’a pas pu démarrer.")
        }
    }
}
