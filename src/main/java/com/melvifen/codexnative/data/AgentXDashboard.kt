/*
 * Groups cards with capacity, pending-question and archivable counts, which are stored fields and
 * not computed from cards.
 */
package com.melvifen.codexnative.data

/**
 * Only agentXSessionId has no default, and it may be null.
 */
data class AgentXDashboard(
    val agentXSessionId: String?,
    val capacity: AgentXCapacity = AgentXCapacity(),
    val cards: List<AgentXCard> = emptyList(),
    val pendingQuestionCount: Int = 0,
    val archivableCount: Int = 0,
    val archivableSessionIds: List<String> = emptyList(),
    val updatedAt: String = "",
)
