/*
 * Describes one agent's run, linking it to a session, parent agent and child thread, and
 * collecting its progress and result.
 */
package com.melvifen.codexnative.data

data class AgentActivity(
    val id: String,
    val name: String,
    val mission: String,
    val state: String,
    val sessionId: String?,
    val parentAgentId: String?,
    val childThreadId: String?,
    val startedAt: String?,
    val lastActivityAt: String?,
    val finishedAt: String?,
    val comments: List<String>,
    val actions: List<String>,
    val files: List<String>,
    val result: String?,
    val unread: Int,
) {
    /**
     * Any state outside these five strings counts as inactive.
     */
    val active: Boolean get() = state in setOf("pending", "queued", "starting", "running", "working")
}
