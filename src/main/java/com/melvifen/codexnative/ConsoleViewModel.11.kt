package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    private val providerFilter: String? = null
    val api = ConsoleApi()

    private val _state = MutableStateFlow(
        ConsoleUiState(
            apiBase = BuildConfig.DEFAULT_CONSOLE_URL.trim().removeSuffix("/")
        )
    )
    fun createSession(title: String, permissionMode: String, model: String?, effort: String?, initialMessage: String, provider: String?, claudeModel: String?, claudeEffort: String?, onCreated: (() -> Unit)? = null) {
        // With no workspace selected this returns at once, and onCreated is never called.
        val workspaceId = _state.value.selectedWorkspaceId ?: return
        viewModelScope.launch {
            try {
                // A non-null providerFilter overrides the provider the caller passed.
                val effectiveProvider = providerFilter ?: provider
                val created = api.createSession(workspaceId, title.trim(), permissionMode, model, effort, effectiveProvider, claudeModel, claudeEffort)
                // The reply may nest the session under "session" or be the session object itself,
                // so both shapes are parsed.
                val createdSession = ConsoleJson.session(created.optJSONObject("session") ?: created)
                // The initial message goes out only when the reply parsed into a session;
                // otherwise creation still counts as done but nothing is sent.
                if (createdSession != null && initialMessage.isNotBlank()) {
                    api.sendMessage(
                        unionId = createdSession.id,
                        message = initialMessage.trim(),
                        attachments = emptyList(),
                        clientRequestId = ConsoleApi.requestId()
                    )
                }
                refreshAll(silent = false)
                createdSession?.id?.let { selectSession(it) }
                if (initialMessage.isNotBlank()) _state.value = _state.value.copy(status = "Session lancée; son titre sera tiré de ta demande.")
                // onCreated runs only on success; any failure goes to showError instead.
                onCreated?.invoke()
            } catch (e: Exception) { showError(e) }
        }
    }

    fun openInFlowBoard(): kotlinx.coroutines.Job = viewModelScope.launch {
        _state.value = _state.value.copy(showInFlowBoard = true)
        refreshInFlowBoard(refreshRemote = false)
    }

    fun closeInFlowBoard() { _state.value = _state.value.copy(showInFlowBoard = false) }

    fun refreshInFlowBoard(refreshRemote: Boolean = false): kotlinx.coroutines.Job = viewModelScope.launch {
        // If the fetch or parse fails, the last dashboard is kept instead of being cleared.
        val dashboard = try {
            val dashboardJson = api.agentXDashboard("inflow")
            parse { ConsoleJson.agentXDashboard(dashboardJson) }
        } catch (e: Exception) {
            _state.value.inFlowDashboard
        }
        val claudeStatus = try {
            val statusJson = api.inFlowClaudeStatus()
            parse { ConsoleJson.inFlowClaudeStatus(statusJson) }
        } catch (e: Exception) {
            _state.value.inFlowClaudeStatus
        }
        // Both results go in one copy, so observers see them change together.
        _state.value = _state.value.copy(inFlowDashboard = dashboard, inFlowClaudeStatus = claudeStatus)
        loadInFlowRemoteSessions(refreshRemote)
    }

}
