/*
 * Carries one job's state, output text, plan and timestamps as plain values; active is derived
 * from state alone.
 */
package com.melvifen.codexnative.data

data class Job(
    val id: String,
    val type: String,
    val engine: String = "codex",
    val state: String,
    val sessionId: String?,
    val progress: String,
    val liveText: String,
    val error: String?,
    val actions: List<String>,
    val plan: List<String>,
    val recoverable: Boolean,
    val retryOf: String? = null,
    val startedAt: String?,
    val finishedAt: String?
) {
    /**
     * Any state outside these four, unknown ones included, counts as inactive.
     */
    val active: Boolean get() = state in setOf("queued", "running", "waiting_input", "cancelling")
}
