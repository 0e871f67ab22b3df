package com.melvifen.codexnative

import com.melvifen.codexnative.data.ConsoleSession
import org.json.JSONObject

internal suspend fun ConsoleViewModel.renameSession(title: String, session: ConsoleSession) {
    // Blank titles send no request; the title is sent trimmed.
    if (title.isBlank()) return
    try {
        api.patchSession(session.id, JSONObject().put("title", title.trim()))
        refreshAll(true)
    } catch (e: Exception) {
        showError(e)
    }
}
