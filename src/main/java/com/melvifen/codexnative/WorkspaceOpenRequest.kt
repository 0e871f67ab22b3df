/*
 * Asks api.sessions for unarchived sessions of the given workspace id, limit 100.
 */
package com.melvifen.codexnative

import org.json.JSONObject

internal suspend fun ConsoleViewModel.workspaceOpenRequest(id: String): JSONObject = api.sessions(
    workspace = id,
    archived = "false",
    limit = 100,
)
