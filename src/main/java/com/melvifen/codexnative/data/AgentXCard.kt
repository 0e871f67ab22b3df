/*
 * Holds one card as a value: session, job and agent identifiers, title and workspace, state and
 * progress text, stop, dismiss and terminal flags, counters, timestamps kept as nullable strings,
 * and an optional pending question.
 */
package com.melvifen.codexnative.data

/**
 * Every property except provider must be passed, and provider falls back to "codex".
 */
data class AgentXCard(
    val id: String,
    val kind: String,
    val provider: String = "codex",
    val sessionId: String,
    val logicalSessionId: String,
    val jobId: String?,
    val agentId: String?,
    val title: String,
    val workspace: String,
    val state: String,
    val stage: String,
    val progress: String,
    val canStop: Boolean,
    val canDismiss: Boolean,
    val terminal: Boolean,
    val activeJobCount: Int,
    val currentContextIndex: Int,
    val historyCount: Int,
    val sessionStartedAt: String?,
    val startedAt: String?,
    val finishedAt: String?,
    val updatedAt: String?,
    val latestMessage: String,
    val latestTest: String,
    val question: AgentXQuestion?,
)
