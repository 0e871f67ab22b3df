package com.melvifen.codexnative

import com.melvifen.codexnative.platform.DuoTurnPolicy
import kotlinx.coroutines.delay

/**
 * Worst case is about 12 s of waiting.
 */
suspend fun sendToGeminiWhenReady(activity: MainActivity, turnId: Long, text: String) {
    // Up to 60 attempts, 200 ms apart, as long as the turn is still the current one.
    repeat(60) {
        if (!DuoTurnPolicy.retryBelongsToCurrentTurn(turnId, activity.duoTurnId, activity.liveVoiceMode)) {
            return
        }
        val conversation = activity.geminiLiveConversation
        // A null conversation or a refused send falls through to another wait.
        if (conversation?.sendText(text) == true) return
        delay(200)
    }
    // Checked again so a superseded turn gets no toast.
    if (DuoTurnPolicy.retryBelongsToCurrentTurn(turnId, activity.duoTurnId, activity.liveVoiceMode)) {
        activity.toast("Gemini n’est pas encore prêt; répète la demande.")
    }
}
