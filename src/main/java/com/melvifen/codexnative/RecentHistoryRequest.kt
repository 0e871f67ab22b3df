/*
 * Asks api.sessions for archived sessions with workspace null, capped at 40 results.
 */
package com.melvifen.codexnative

import org.json.JSONObject

internal suspend fun ConsoleViewModel.recentHistoryRequest(): JSONObject = api.sessions(
    workspace = null,
    archived = "true",
    limit = 40,
)
