/*
 * Archives one console session through the view model, but only after guards: an already archived
 * session is simply selected, and protected, system or undismissable sessions only get a notice.
 * When the session being closed is the selected one, the live connection is dropped and the view
 * is emptied before the server call.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.ConsoleSession
import com.melvifen.codexnative.data.ConsoleUiState

internal class ArchiveSessionTask(
    private val session: ConsoleSession,
    private val viewModel: ConsoleViewModel,
) {
    suspend fun run() {
        if (session.archived) {
            viewModel.selectSession(session.id)
            return
        }
        // Any protected session gets the same permanent-session notice as the agent-x role.
        if (session.`protected` || session.systemRole == "agent-x") {
            viewModel._state.value = viewModel._state.value.copy(notice = "Agent X est une session système permanente.")
            return
        }
        // Busy sessions get a different notice from sessions that cannot be dismissed for other
        // reasons; neither reaches the server.
        if (!session.archived && !session.canDismiss) {
            viewModel._state.value = viewModel._state.value.copy(
                notice = if (session.busy) {
                    "Cette session travaille encore. Arrête d’abord le travail, puis ferme-la."
                } else {
                    "Cette session possède une reprise disponible et ne peut pas être fermée."
                },
            )
            return
        }
        val closingSelectedSession = session.id == viewModel._state.value.selectedSessionId && !session.archived
        if (closingSelectedSession) {
            viewModel.disconnectLive(false)
            // Clear the selection up front so the closed session is not reopened by the refresh.
            val closedWorkspaceId = session.workspaceId.ifBlank { viewModel._state.value.selectedWorkspaceId }
            // Marks the workspace as deliberately empty and removes its remembered session, so the
            // refresh leaves nothing selected.
            viewModel.deliberatelyEmptyWorkspaceId = closedWorkspaceId
            viewModel.explicitlyOpenedArchivedSessionId = null
            viewModel.preferences.edit().remove("session:$closedWorkspaceId").apply()
            viewModel._state.value = viewModel._state.value.copy(
                selectedSessionId = null,
                messages = emptyList(),
                jobs = emptyList(),
                agents = emptyList(),
                questions = emptyList(),
            )
        }
        try {
            viewModel.api.sessionAction(session.id, if (session.archived) "restore" else "archive")
            viewModel.refreshAll(false)
        } catch (error: Exception) {
            // On failure, only the empty-workspace mark is undone; the emptied view state stays
            // until the forced refresh.
            if (closingSelectedSession) viewModel.deliberatelyEmptyWorkspaceId = null
            viewModel.showError(error)
            viewModel.refreshAll(true)
        }
    }
}
