package com.melvifen.codexnative

import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleSession
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

internal suspend fun ConsoleViewModel.loadSessionCatalog(
    workspaceId: String?,
    includeRecentHistory: Boolean = true,
): List<ConsoleSession> = supervisorScope {
    // All requests start at once; only the open-sessions result is required before parsing. A
    // supervisor scope, so a failing optional request doesn't cancel the others.
    val open = async { openRequest() }
    val workspace = workspaceId?.let { id -> async { workspaceOpenRequest(id) } }
    val recent = if (includeRecentHistory) async { recentHistoryRequest() } else null
    val openObject = open.await()
    // Workspace and recent-history requests are optional: a failure leaves their part out.
    val workspaceObject = workspace?.let { runCatching { it.await() }.getOrNull() }
    val recentObject = recent?.let { runCatching { it.await() }.getOrNull() }
    val openSessions = parse { ConsoleJson.sessions(openObject) }
    val workspaceSessions = workspaceObject?.let { json -> parse { ConsoleJson.sessions(json) } }.orEmpty()
    // With no recent-history result, falls back to at most 40 archived sessions already in state.
    val recentSessions = recentObject?.let { json -> parse { ConsoleJson.sessions(json) } }
        ?: _state.value.sessions.filter { it.archived }.take(40)
    // Keeps the selected and composer-target sessions listed even when no request returned them.
    val pinnedSessions = _state.value.sessions.filter { it.id == _state.value.selectedSessionId || it.id == _state.value.composerTargetSessionId }
    (openSessions + workspaceSessions + recentSessions + pinnedSessions)
        .distinctBy { it.id }
        .filterProvider()
}
