package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.QueueStore
import com.melvifen.codexnative.data.QueuedMessage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    private var pendingAgentXLaunch: PendingAgentXLaunch? = null
    val api = ConsoleApi(application.applicationContext)
    private val queueStore = QueueStore(application.applicationContext)
    private val _state = MutableStateFlow(
        ConsoleUiState(serverUrl = api.serverUrl, messageQueue = queueStore.load())
    )
    val state: StateFlow<ConsoleUiState> = _state

    /**
     * The extra buffer lets tryEmit record up to 8 refresh requests without suspending; past that,
     * further signals are dropped.
     */
    private val refreshSignals = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    fun enqueueCurrentMessage(
        model: String?,
        effort: String?,
        temporaryEffort: Boolean,
        permissionMode: String?,
        targetSessionId: String? = null
    ) {
        val snapshot = _state.value
        val text = snapshot.draft.trim()
        // The text is trimmed first, so a whitespace-only draft with no attachments sends nothing.
        if (text.isBlank() && snapshot.attachments.isEmpty()) return
        val targetId = targetSessionId ?: snapshot.selectedSessionId
        // With no explicit or selected session, the message starts a new session instead of being
        // queued.
        if (targetId == null) {
            launchSessionFromCurrentMessage(snapshot, text, model, effort, permissionMode)
            return
        }
        // An id that matches no known session drops the message silently and leaves the draft
        // intact.
        val target = snapshot.sessions.firstOrNull { it.id == targetId } ?: return
        if (target.systemRole == "agent-x") {
            // Agent X first asks the server which workspaces the request belongs to.
            pendingAgentXLaunch = PendingAgentXLaunch(
                targetSessionId = targetId,
                text = text,
                attachments = snapshot.attachments,
                model = model,
                effort = effort,
                permissionMode = permissionMode
            )
            _state.value = snapshot.copy(
                agentXProposalLoading = true,
                banner = "Analyse du dossier de travail…"
            )
            viewModelScope.launch {
                try {
                    val proposals = api.agentXWorkspaceProposals(text)
                    val proposal = parse { ConsoleJson.workspaceProposalPlan(proposals) }
                    // Only a direct plan with exactly one workspace launches at once; anything
                    // else is shown to the user, and the pending launch waits for confirm or
                    // dismiss.
                    if (proposal.direct && proposal.selectedWorkspaceIds.size == 1) {
                        launchAgentXInWorkspaces(proposal.selectedWorkspaceIds)
                    } else {
                        _state.value = _state.value.copy(
                            agentXProposalLoading = false,
                            workspaceProposal = proposal
                        )
                    }
                } catch (error: Exception) {
                    // Clearing the pending launch on failure makes a later
                    // confirmWorkspaceProposal a no-op.
                    pendingAgentXLaunch = null
                    _state.value = _state.value.copy(agentXProposalLoading = false)
                    showError(error)
                }
            }
            return
        }
        val representative = logicalRepresentative(target, snapshot.sessions)
            ?: target
        val displayedSessionJob = representative.id == snapshot.selectedSessionId
        val activeCardJob = snapshot.agentXDashboard
            ?.cards
            ?.firstOrNull { it.sessionId == representative.id }
        // The displayed session's job comes from activeSessionJob; any other session's job comes
        // from its dashboard card.
        val waitingJob = if (displayedSessionJob) {
            snapshot.activeSessionJob?.takeIf { it.state == "waiting_input" }?.id
        } else {
            activeCardJob?.jobId?.takeIf { activeCardJob.state == "waiting_input" }
        }
        // A blank model, effort or permission means "keep the current one"; any differing value
        // sends the message through the queue so the new profile applies.
        val sameContinuationProfile =
            (model.isNullOrBlank() || model == representative.model) &&
                (effort.isNullOrBlank() || effort == representative.effort) &&
                (permissionMode.isNullOrBlank() || permissionMode == representative.permissionMode)
        // A plain text reply to a job waiting for input is steered into that job instead of queued.
        if (waitingJob != null && sameContinuationProfile && snapshot.attachments.isEmpty() && text.isNotBlank()) {
            val clientRequestId = ConsoleApi.requestId()
            val pending = optimisticMessage(
                QueuedMessage(
                    clientRequestId = clientRequestId,
                    sessionId = representative.id,
                    text = text,
                    attachments = emptyList(),
                    createdAt = System.currentTimeMillis()
                )
            )
            _state.value = snapshot.copy(
                draft = "",
                messages = if (snapshot.selectedSessionId == representative.id) snapshot.messages + pending else snapshot.messages,
                agentXProposalLoading = true,
                banner = "Consigne transmise immédiatement; je reste à ton écoute."
            )
            viewModelScope.launch {
                try {
                    api.jobAction(waitingJob, "steer", text, clientRequestId)
                    _state.value = _state.value.copy(activeSessionJob = null, agentXProposalLoading = false)
                    refreshSignals.tryEmit(Unit)
                } catch (error: Exception) {
                    // The draft is restored only if the user has not typed something new, and the
                    // optimistic bubble is removed by its id.
                    _state.value = _state.value.copy(
                        draft = _state.value.draft.ifBlank { text },
                        messages = _state.value.messages.filterNot { it.id == pending.id },
                        agentXProposalLoading = false,
                        error = friendly(error)
                    )
                }
            }
            return
        }
        val message = QueuedMessage(
            clientRequestId = ConsoleApi.requestId(),
            sessionId = representative.id,
            text = text,
            attachments = snapshot.attachments,
            createdAt = System.currentTimeMillis(),
            model = model,
            effort = effort,
            temporaryEffort = temporaryEffort,
            permissionMode = permissionMode
        )
        val queue = snapshot.messageQueue + message
        val optimisticMessages = if (snapshot.selectedSessionId == representative.id) {
            snapshot.messages + optimisticMessage(message)
        } else {
            snapshot.messages
        }
        // The draft and attachments are cleared before dispatch, and the queue is saved before
        // dispatchQueue runs, so the message is reloaded by queueStore.load() if the view model is
        // recreated.
        _state.value = snapshot.copy(
            draft = "",
            attachments = emptyList(),
            activeSessionJob = null,
            messageQueue = queue,
            messages = optimisticMessages,
            banner = "Message protégé localement · remise au VPS en cours."
        )
        queueStore.save(queue)
        // The message is addressed to the representative session, so the view switches to it when
        // the target was a different session.
        if (target.id != representative.id) selectSession(representative.id)
        viewModelScope.launch { dispatchQueue() }
    }

    fun dismissWorkspaceProposal() {
        pendingAgentXLaunch = null
        _state.value = _state.value.copy(workspaceProposal = null, agentXProposalLoading = false)
    }

    fun confirmWorkspaceProposal(workspaceIds: Set<String>, newRoot: String?, newName: String?) {
        // The proposal is ignored once the pending launch was dismissed or failed.
        if (pendingAgentXLaunch == null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(
                workspaceProposal = null,
                agentXProposalLoading = true,
                banner = "Contrôle du dossier de travail…"
            )
            try {
                launchAgentXInWorkspaces(workspaceIds.toList(), newRoot, newName)
            } catch (error: Exception) {
                pendingAgentXLaunch = null
                _state.value = _state.value.copy(agentXProposalLoading = false)
                showError(error)
            }
        }
    }

}
