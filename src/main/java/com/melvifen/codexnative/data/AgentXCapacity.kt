/*
 * Holds capacity counts, defaulting to four slots with one reserved and three workers.
 */
package com.melvifen.codexnative.data

data class AgentXCapacity(
    val total: Int = 4,
    val reservedForAgentX: Int = 1,
    val maxWorkers: Int = 3,
    val activeWorkers: Int = 0,
    val activeSessions: Int = activeWorkers,
    val queuedWorkers: Int = 0,
    val activeClaude: Int = 0,
    val activeCodex: Int = 0,
    val openSessions: Int = 0,
)
