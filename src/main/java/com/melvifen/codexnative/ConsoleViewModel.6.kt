package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.melvifen.codexnative.data.ApiException
import com.melvifen.codexnative.data.ConnectionState
import com.melvifen.codexnative.data.ConsoleSession
import com.melvifen.codexnative.data.ConsoleUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    private val refreshMutex = Mutex()

    private val _state = MutableStateFlow(ConsoleUiState())
    val state: StateFlow<ConsoleUiState> = _state

    private var deliberatelyEmptyWorkspaceId: String? = null

    private var explicitlyOpenedArchivedSessionId: String? = null

    @Volatile
    private var pendingContinuationSessionId: String? = null

    suspend fun refreshConversation(silent: Boolean = true) {
        refreshMutex.withLock {
            val startingWorkspaceId = _state.value.selectedWorkspaceId
            try {
                val sessions = loadSessionCatalog(includeRecentHistory = false, workspaceId = startingWorkspaceId)
                // Selection order: pending continuation, current selection, first open
                // session of the workspace, then any open session.
                val pendingSessionId = pendingContinuationSessionId
                // A pending continuation counts only once the catalog lists it as unarchived.
                // Until then it stays pending for later refreshes.
                val expectedReconnectedSessionId = pendingSessionId?.takeIf { id ->
                    sessions.any { it.id == id && !it.archived }
                }
                val selectedSessionId = _state.value.selectedSessionId
                val activeSessionId = when {
                    // A workspace deliberately left empty keeps no selection, even over a pending
                    // continuation.
                    deliberatelyEmptyWorkspaceId == startingWorkspaceId -> null
                    expectedReconnectedSessionId != null -> expectedReconnectedSessionId
                    selectedSessionId != null && sessions.any {
                        // An archived session stays selected only if it was the one explicitly
                        // opened.
                        it.id == selectedSessionId && (!it.archived || selectedSessionId == explicitlyOpenedArchivedSessionId)
                    } -> selectedSessionId
                    else -> sessions.firstOrNull {
                        it.workspaceId == startingWorkspaceId &&
                            !it.archived &&
                            it.systemRole != "agent-x"
                    }?.id ?: sessions.firstOrNull {
                        !it.archived &&
                            it.systemRole != "agent-x"
                    }?.id
                }
                val nextSessionId = visibleSelection(activeSessionId, sessions)
                // Cleared only once it is the visible selection, so a session not yet in the
                // catalog is retried next refresh.
                if (nextSessionId == pendingContinuationSessionId) {
                    pendingContinuationSessionId = null
                }
                val sessionChanged = nextSessionId != _state.value.selectedSessionId
                _state.value = _state.value.copy(
                    selectedSessionId = nextSessionId,
                    sessions = sessions,
                    messages = if (sessionChanged) emptyList() else _state.value.messages,
                    nextMessageCursor = if (sessionChanged) null else _state.value.nextMessageCursor,
                    connectionState = ConnectionState.LIVE,
                )
                refreshConversationLocked()
                dispatchQueue()
            } catch (error: ApiException) {
                // A 401 always requires login, even when silent.
                if (error.status == 401) {
                    requireLogin()
                } else if (!silent) {
                    showError(error)
                }
                // Any failure drops the connection state from LIVE to POLLING.
                _state.value = _state.value.copy(connectionState = ConnectionState.POLLING)
            } catch (error: Exception) {
                if (!silent) {
                    showError(error)
                }
                _state.value = _state.value.copy(connectionState = ConnectionState.POLLING)
            }
        }
    }
}
