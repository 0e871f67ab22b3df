package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("railway-console", Application.MODE_PRIVATE)
    val api = ConsoleApi(ConsoleNetwork.http)
    private val sessionHistoryMutex = Mutex()
    private var explicitlyOpenedArchivedSessionId: String? = null
    private var deliberatelyEmptyWorkspaceId: String? = null
    @Volatile
    private var pendingContinuationSessionId: String? = null

    private val _state = MutableStateFlow(
        ConsoleUiState(
            baseUrl = ConsoleNetwork.baseUrl,
            workspaces = emptyList(),
            approvals = emptyList(),
            toolCalls = emptyList(),
            messages = emptyList(),
            selectedWorkspaceId = preferences.getString("workspace", null) ?: ConsoleConfig.DEFAULT_WORKSPACE_ID
        )
    )

    fun loadWorkspaceSessionHistory(reset: Boolean = false) = viewModelScope.launch {
        // The lock keeps page loads from overlapping, so two calls cannot fetch the same cursor or
        // append pages out of order.
        sessionHistoryMutex.withLock {
            val workspaceId = _state.value.selectedWorkspaceId ?: return@withLock
            val loadedForWorkspace = _state.value.sessionHistoryWorkspaceId == workspaceId
            val cursor = if (reset || !loadedForWorkspace) null else _state.value.sessionHistoryCursor
            // Nothing more to page through for this workspace.
            if (!reset && loadedForWorkspace && cursor == null) return@withLock
            _state.value = _state.value.copy(
                sessionHistory = if (reset || !loadedForWorkspace) emptyList() else _state.value.sessionHistory,
                sessionHistoryWorkspaceId = workspaceId,
                sessionHistoryCursor = cursor,
                sessionHistoryLoading = true
            )
            try {
                val page = api.sessions(
                    workspaceId,
                    archived = when (_state.value.sessionHistoryFilter) {
                        "archived" -> "true"
                        "all" -> "all"
                        else -> "false"
                    },
                    cursor = cursor,
                    limit = 100
                )
                val sessions = parse { ConsoleJson.sessions(page) }.filterProvider()
                // History is read again after the request returns, so the page is added to the
                // latest list.
                val cumulative = (if (reset || !loadedForWorkspace) emptyList() else _state.value.sessionHistory) + sessions
                // A missing or blank nextCursor becomes null, which the early return above treats
                // as the last page.
                val nextCursor = page.optString("nextCursor").ifBlank { null }
                _state.value = _state.value.copy(
                    sessionHistory = cumulative.distinctBy { it.id },
                    sessionHistoryWorkspaceId = workspaceId,
                    sessionHistoryCursor = nextCursor,
                    sessionHistoryLoading = false
                )
            } catch (e: Exception) {
                // On failure the cursor stays put, so the next call retries the same page.
                _state.value = _state.value.copy(sessionHistoryLoading = false, error = friendly(e))
            }
        }
    }

    fun selectWorkspace(id: String) = viewModelScope.launch {
        pendingContinuationSessionId = null
        deliberatelyEmptyWorkspaceId = null
        explicitlyOpenedArchivedSessionId = null
        preferences.edit().putString("workspace", id).apply()
        // Clearing sessionHistoryWorkspaceId makes the next history load start from the first
        // page.
        _state.value = _state.value.copy(
            selectedWorkspaceId = id,
            sessionHistory = emptyList(),
            sessionHistoryWorkspaceId = null,
            sessionHistoryCursor = null,
            selectedId = null,
            messages = emptyList(),
            approvals = emptyList(),
            toolCalls = emptyList(),
            usage = null
        )
        refreshAll(silent = false)
    }
}
