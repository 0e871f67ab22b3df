/*
 * Sends a trimmed steer message to one agent, then refreshes quietly; blank messages are ignored
 * and failures go through showError.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.AgentActivity

internal suspend fun ConsoleViewModel.steerAgentAction(message: String, agent: AgentActivity) {
    if (message.isBlank()) return
    try {
        api.agentAction(agent.id, "steer", message.trim()); refreshConversation(true)
    } catch (e: Exception) {
        showError(e)
    }
}
