package com.melvifen.codexnative.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melvifen.codexnative.data.ConsoleSession
import com.melvifen.codexnative.data.ConsoleUiState

/** Draws one session row of the sessions drawer's list, with its workspace as subtitle. */
internal class SessionsDrawerItemContent(
    private val items: List<Any?>,
    private val state: ConsoleUiState,
    private val onSession: (ConsoleSession) -> Unit,
    private val onArchive: (ConsoleSession) -> Unit,
    private val showArchived: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every entry of items must be a ConsoleSession, or this cast throws.
        val session = items[index] as ConsoleSession
        // This is null when no workspace matches, and the subtitle is then empty.
        val workspace = state.workspaces.firstOrNull { it.id == session.workspaceId }
        // The subtitle joins the non-blank root label and name, so "src" and "app" give "src ·
        // app". The continuity label is shown only while showArchived is true.
        SessionRow(
            session = session,
            selected = session.id == state.selectedSessionId,
            queuedCount = state.messageQueue.count { it.sessionId == session.id },
            onClick = onSession,
            onArchive = onArchive,
            subtitle = listOfNotNull(workspace?.rootLabel, workspace?.name).filter { it.isNotBlank() }.joinToString(" · "),
            continuityLabel = if (showArchived.value) continuityLabel(session, state.sessions) else "",
            archived = showArchived.value,
        )
    }
}
