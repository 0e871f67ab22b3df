/*
 * Asks api.sessions for unarchived sessions with workspace null and limit 100, returning the JSON.
 */
package com.melvifen.codexnative

import org.json.JSONObject

internal suspend fun ConsoleViewModel.openRequest(): JSONObject = api.sessions(
    workspace = null,
    archived = "false",
    limit = 100,
)
