package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleUiState
import kotlinx.coroutines.launch

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    private var deliberatelyEmptyWorkspaceId: String? = null
    private var pendingAgentXLaunch: PendingAgentXLaunch? = null
    private suspend fun launchAgentXInWorkspaces(workspaceIds: List<String>) {
        val launch = pendingAgentXLaunch ?: return
        // Duplicates are dropped so a folder never receives the same message twice, and the count
        // in the status message is of distinct folders.
        val ids = workspaceIds.distinct()
        ids.forEach { workspaceId ->
            api.sendMessage(
                sessionId = launch.sessionId,
                text = launch.text,
                attachments = launch.attachments,
                clientMessageId = ConsoleApi.requestId(),
                model = launch.model,
                effort = launch.effort,
                permissionMode = launch.permissionMode,
                workspaceId = workspaceId
            )
        }
        // Attachments are deleted only after every send returns; if a send throws, the loop stops
        // and the pending launch and composer state stay as they were.
        deleteOwnedSharedAttachments(launch.attachments)
        pendingAgentXLaunch = null
        _state.value = _state.value.copy(
            agentXTargetSessionId = null,
            agentXSelection = null,
            attachments = emptyList(),
            draft = "",
            newChatStarting = false,
            message = "${ids.size} travail(s) lancé(s) dans le(s) dossier(s) choisi(s)."
        )
        refreshAll(silent = true)
    }

    private fun launchSessionFromCurrentMessage(
        snapshot: ConsoleUiState,
        text: String,
        selectedModel: String?,
        selectedEffort: String?,
        selectedPermissionMode: String?
    ) {
        val workspaceId = snapshot.selectedWorkspaceId ?: return
        val clientMessageId = ConsoleApi.requestId()
        // The model falls back to the selected one, then the one flagged default, then the first
        // listed. For example, with models [a, b(default)] and none selected, b is used.
        val defaultModel = snapshot.models.firstOrNull { it.isDefault } ?: snapshot.models.firstOrNull()
        val model = selectedModel ?: defaultModel?.id
        // Effort comes from the chosen model only when none was selected.
        val effort = selectedEffort ?: snapshot.models.firstOrNull { it.id == model }?.defaultEffort
        // The composer is cleared before the request; snapshot still holds the text and
        // attachments so a failure can restore them.
        _state.value = snapshot.copy(
            attachments = emptyList(),
            draft = "",
            newChatStarting = true,
            message = "Nouvelle session lancée; le titre sera créé depuis ta demande."
        )
        viewModelScope.launch {
            try {
                val payload = api.createSession(
                    workspaceId = workspaceId,
                    title = "",
                    permissionMode = selectedPermissionMode ?: "autonomous",
                    model = model,
                    effort = effort,
                    provider = providerFilter
                )
                // The created session may come wrapped under "session" or as the payload itself.
                val session = ConsoleJson.session(payload.optJSONObject("session") ?: payload)
                    ?: throw IllegalStateException("La session créée est introuvable.")
                api.sendMessage(
                    session.id,
                    text,
                    snapshot.attachments,
                    clientMessageId,
                    "message-queue",
                    permissionMode = selectedPermissionMode
                )
                deleteOwnedSharedAttachments(snapshot.attachments)
                deliberatelyEmptyWorkspaceId = null
                refreshAll(silent = false)
                selectSession(session.id)
                _state.value = _state.value.copy(
                    newChatStarting = false,
                    message = "Travail lancé dans « ${session.logicalTitle} »."
                )
            } catch (error: Exception) {
                // Put the unsent text and attachments back into the composer.
                val current = _state.value
                // The draft is restored only if nothing was typed since. Attachments are merged
                // and deduplicated by uri, with the snapshot's entries kept first.
                _state.value = current.copy(
                    newChatStarting = false,
                    draft = current.draft.ifBlank { text },
                    attachments = (snapshot.attachments + current.attachments).distinctBy { it.uri },
                    error = friendly(error)
                )
            }
        }
    }

}
