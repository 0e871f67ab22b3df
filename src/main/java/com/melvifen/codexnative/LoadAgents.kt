/*
 * Fetches a session's agents, parses and compacts them, returning an empty list on any exception.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.AgentActivity
import com.melvifen.codexnative.data.ConsoleJson

/**
 * Failure ignores current state, unlike the dashboard loader.
 */
internal suspend fun ConsoleViewModel.loadAgents(sessionId: String): List<AgentActivity> =
    runCatching {
        val json = api.agents(sessionId)
        parse {
            compactAgents(
                ConsoleJson.agents(
                    json,
                ),
            )
        }
    }.getOrDefault(emptyList())
