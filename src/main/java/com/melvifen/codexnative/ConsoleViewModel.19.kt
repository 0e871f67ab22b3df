package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.AgentActivity
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {

    val api = ConsoleApi(application)

    private val _state = MutableStateFlow(ConsoleUiState())

    // Sessions whose dismissal has been sent to the server but not yet settled.
    private val pendingAgentXDismissals = mutableSetOf<String>()

    fun cancelJob(id: String) = viewModelScope.launch {
        try {
            api.jobAction(id, "cancel")
            // Cancelling changes no local job state. Only the notice is set, and the refresh shows
            // the server's view.
            _state.value = _state.value.copy(
                notice = "Signal d’arrêt envoyé. Le carré reste actif jusqu’à la confirmation du VPS."
            )
            refreshConversation(silent = true)
        } catch (error: Exception) {
            showError(error)
        }
    }

    fun dismissAgentXCard(sessionId: String) = viewModelScope.launch {
        val dashboard = _state.value.agentXDashboard ?: return@launch
        val card = dashboard.cards.firstOrNull { it.sessionId == sessionId } ?: return@launch
        // Only a card that can no longer be stopped and is allowed to be dismissed goes further. A
        // running session gets a notice and stays on the dashboard.
        if (card.canStop || !card.canDismiss) {
            _state.value = _state.value.copy(
                notice = "Cette session travaille encore. Arrête-la avant de pouvoir la fermer."
            )
            return@launch
        }
        // The id is marked pending before the card leaves local state. On success it stays marked
        // until the follow-up refresh has finished.
        pendingAgentXDismissals += sessionId
        // The card is removed at once, before the server answers.
        _state.value = _state.value.copy(
            agentXDashboard = dashboard.copy(
                cards = dashboard.cards.filterNot { it.sessionId == sessionId }
            ),
            notice = "Session fermée; archivage VPS en cours."
        )
        try {
            val payload = api.dismissAgentXCard(sessionId)
            // The local session is marked closed only when the server reports "archived".
            if (payload.optString("action") == "archived") {
                _state.value = _state.value.copy(
                    sessions = _state.value.sessions.map { session ->
                        if (session.id == sessionId) session.copy(closed = true) else session
                    }
                )
            }
            refreshAll(silent = true)
            pendingAgentXDismissals -= sessionId
        } catch (error: Exception) {
            // On failure the id is cleared before refreshing, unlike the success path.
            pendingAgentXDismissals -= sessionId
            showError(error)
            refreshAll(silent = true)
        }
    }

    fun resumeJob(id: String) = viewModelScope.launch {
        try {
            api.jobAction(id, "resume")
            refreshConversation(silent = true)
        } catch (error: Exception) {
            showError(error)
        }
    }

    fun steerAgent(
        agent: AgentActivity,
        message: String
    ) = viewModelScope.launch { steerAgentAction(message, agent) }

    fun cancelAgent(id: String) = viewModelScope.launch {
        try {
            api.agentAction(id, "cancel")
            refreshConversation(silent = true)
        } catch (error: Exception) {
            showError(error)
        }
    }

}
