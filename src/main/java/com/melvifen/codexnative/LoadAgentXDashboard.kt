package com.melvifen.codexnative

import com.melvifen.codexnative.data.AgentXDashboard
import com.melvifen.codexnative.data.ConsoleJson

// Falls back to the dashboard already in the state when loading or parsing fails.
internal suspend fun ConsoleViewModel.loadAgentXDashboard(): AgentXDashboard? =
    runCatching {
        val json = api.agentXDashboard()
        parse {
            ConsoleJson.agentXDashboard(json)
        }
    }.getOrElse {
        // A failed refresh keeps the last dashboard instead of clearing it; this can still be
        // null.
        _state.value.agentXDashboard
    }
