package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleSession
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.DictationSettings
import com.melvifen.codexnative.data.RemoteConversation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    val api: ConsoleApi
    private val _state = MutableStateFlow(
        ConsoleUiState(
            configuredPin = storedPin,
            requirePinOnLaunch = prefs.getBoolean("require_pin_on_launch", false),
            requirePinOnResume = prefs.getBoolean("require_pin_on_resume", false),
            pendingServerUrl = serverUrl.trim().trimEnd('/'),
            pendingToken = token,
            rememberToken = prefs.getBoolean("remember_token", true),
        ),
    )

    fun loadInFlowRemoteSessions(refresh: Boolean) = viewModelScope.launch {
        _state.value = _state.value.copy(inFlowRemoteSessionsLoading = true)
        // On failure the previously loaded list is kept.
        val conversations = try {
            val response = api.inFlowRemoteSessions(refresh)
            parse { ConsoleJson.remoteConversations(response) }
        } catch (error: Exception) {
            _state.value.inFlowRemoteSessions
        }
        // The loading flag is always cleared, because the catch yields the current list instead of
        // rethrowing.
        _state.value = _state.value.copy(
            inFlowRemoteSessions = conversations,
            inFlowRemoteSessionsLoading = false,
        )
    }

    fun attachInFlowRemoteSession(conversation: RemoteConversation) = viewModelScope.launch {
        try {
            val response = api.attachInFlowRemoteSession(conversation.sessionId)
            // The response may wrap the session under "session" or be the session object itself.
            val session = ConsoleJson.session(response.optJSONObject("session") ?: response)
            _state.value = _state.value.copy(
                showInFlowRemoteSessions = false,
            )
            refreshAll(silent = false)
            // A session is selected only when the parsed response carries an id.
            session?.id?.let { selectSession(it) }
            _state.value = _state.value.copy(
                banner = "Conversation du serveur reprise · ${conversation.workspacePath}",
            )
        } catch (error: Exception) {
            showError(error)
        }
    }

    fun archiveSession(session: ConsoleSession) = viewModelScope.launch {
        runCatching { api.archiveSession(session.id) }
            .onSuccess {
                // The live connection is dropped only when the archived session is the selected
                // one.
                if (_state.value.selectedSessionId == session.id) disconnectLive(false)
                refreshAll(silent = false)
                _state.value = _state.value.copy(banner = "${session.title.ifBlank { "Travail" }} archivé sur le VPS.", error = null)
            }
            .onFailure(::showError)
    }

    fun archiveCompleted() = viewModelScope.launch {
        val dashboard = _state.value.agentXDashboard ?: return@launch
        val archivableCount = dashboard.archivableCount
        // With nothing archivable, neither the state nor the server is touched.
        if (archivableCount <= 0) return@launch
        val archivableIds = dashboard.archivableSessionIds.toSet()
        // Optimistic update: archivable sessions are marked archived and their cards dropped
        // before the server call, so the screen clears at once. The count is read first because
        // the dashboard copy resets it to 0.
        _state.value = _state.value.copy(
            sessions = _state.value.sessions.map { session ->
                if (session.id in archivableIds) session.copy(isArchived = true) else session
            },
            agentXDashboard = dashboard.copy(
                cards = dashboard.cards.filterNot { it.sessionId in archivableIds },
                archivableCount = 0,
                archivableSessionIds = emptyList(),
            ),
            banner = "$archivableCount travail(s) retiré(s) de l’écran. Archivage VPS en arrière-plan.",
        )
        // Both paths refresh quietly so the optimistic local state is replaced by what the server
        // reports, even when archiving fails.
        try {
            api.archiveCompleted()
            refreshAll(silent = true)
        } catch (error: Exception) {
            showError(error)
            refreshAll(silent = true)
        }
    }

    fun renameSession(session: ConsoleSession, title: String) = viewModelScope.launch {
        runCatching { api.renameSession(session.id, title) }
            .onSuccess {
                refreshAll(silent = false)
                _state.value = _state.value.copy(banner = "Titre du travail mis à jour.")
            }
            .onFailure(::showError)
    }

    fun setDraft(
        value: String,
        selectionStart: Int = value.length,
        selectionEnd: Int = selectionStart,
    ) {
        // The draft is capped at 80,000 characters and the selection is clamped to the kept text.
        // For example, a 100,000-character paste with the default caret at 100,000 ends with both
        // selection ends at 80,000.
        val safeDraft = value.take(80_000)
        _state.value = _state.value.copy(
            draft = safeDraft,
            draftSelectionStart = selectionStart.coerceIn(0, safeDraft.length),
            draftSelectionEnd = selectionEnd.coerceIn(0, safeDraft.length),
        )
    }

    fun clearDraft() {
        _state.value = _state.value.copy(
            draft = "",
            draftSelectionStart = 0,
            draftSelectionEnd = 0,
            banner = "Texte effacé.",
        )
    }

    fun dictationDraftSnapshot(): DictationDraftSnapshot {
        val current = _state.value
        return DictationDraftSnapshot(
            text = current.draft,
            selectionStart = current.draftSelectionStart,
            selectionEnd = current.draftSelectionEnd,
        )
    }

    fun setDictationSettings(settings: DictationSettings) {
        _state.value = _state.value.copy(
            dictationSettings = settings,
        )
    }

}
