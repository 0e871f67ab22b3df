/*
 * Renders the session at a lazy list index as a SessionRow. The row is marked selected when its id
 * matches the state's selected session id, and it counts that session's queued messages.
 */
package com.melvifen.codexnative.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melvifen.codexnative.data.ConsoleSession
import com.melvifen.codexnative.data.ConsoleUiState

/** Draws one session row of the new-session drawer's list. */
internal class NewSessionDrawerItemContent(
    private val items: List<Any?>,
    private val state: ConsoleUiState,
    private val onSession: (ConsoleSession) -> Unit,
    private val onArchive: (ConsoleSession) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws ClassCastException if the item at this index is not a ConsoleSession,
        // and an out-of-range index also throws.
        val session = items[index] as ConsoleSession
        // Unlike the sessions drawer row, archived is always true here and the continuity label
        // always comes from sessionHistory; if three queued messages carry this session's id,
        // queuedCount is 3.
        SessionRow(
            session = session,
            selected = session.id == state.selectedSessionId,
            queuedCount = state.messageQueue.count { it.sessionId == session.id },
            onClick = onSession,
            onArchive = onArchive,
            continuityLabel = continuityLabel(session, state.sessionHistory),
            archived = true,
        )
    }
}
