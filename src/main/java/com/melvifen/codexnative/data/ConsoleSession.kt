/*
 * Holds the state of one console session as read-only properties: its identity and workspace,
 * model and effort settings, links to parent, orchestrating and continuation sessions, flags and
 * counters; only id, title and workspaceId must be supplied.
 */
package com.melvifen.codexnative.data

/**
 * Logical fields default to the session's own values, so ConsoleSession("s1", "Chat", "w1") gets
 * logicalSessionId "s1" and logicalTitle "Chat", with provider "codex" and status "idle";
 * copy(title = "New") keeps logicalTitle "Chat".
 */
data class ConsoleSession(
    val id: String,
    val title: String,
    val workspaceId: String,
    val logicalTitle: String = title,
    val logicalSessionId: String = id,
    val logicalRepresentativeSessionId: String = id,
    val provider: String = "codex",
    val model: String? = null,
    val effort: String? = null,
    val claudeModel: String? = null,
    val claudeEffort: String? = null,
    val duoRounds: Int? = null,
    val claudeSessionId: String? = null,
    val permissionMode: String = "autonomous",
    val threadId: String? = null,
    val parentSessionId: String? = null,
    val orchestratedBySessionId: String? = null,
    val systemRole: String? = null,
    val protected: Boolean = false,
    val archived: Boolean = false,
    val canDismiss: Boolean = true,
    val pinned: Boolean = false,
    val unread: Int = 0,
    val busy: Boolean = false,
    val jobId: String? = null,
    val status: String = "idle",
    val messageCount: Int = 0,
    val createdAt: String = "",
    val updatedAt: String = "",
    val contextUsage: ContextUsage? = null,
    val contextCompactedAt: String? = null,
    val continuationRootSessionId: String? = null,
    val continuationPreviousSessionId: String? = null,
    val continuationNextSessionId: String? = null,
    val continuationIndex: Int = 0,
    val continuationState: String? = null,
    val automaticContinuation: Boolean = false,
    val logicalHistoryCount: Int = 0,
    val logicalContextIndex: Int = 0,
    val liveListHidden: Boolean = false,
)
