package com.melvifen.codexnative

import com.melvifen.codexnative.data.ConsoleUiState

internal suspend fun ConsoleViewModel.confirmWorkspaceProposal(
    workspaceIds: Set<String>,
    newRoot: String?,
    newName: String?,
) {
    try {
        val ids = workspaceIds.toMutableSet()
        if (!newRoot.isNullOrBlank() && !newName.isNullOrBlank()) {
            val response = api.createWorkspace(newRoot, newName.trim())
            response.optJSONObject("workspace")?.optString("id")?.takeIf { it.isNotBlank() }?.let { ids += it }
        }
        // Checked only after creation, so a newly created workspace alone is enough to launch.
        if (ids.isEmpty()) {
            _state.value = _state.value.copy(error = "Choisis au moins un dossier.")
            return
        }
        _state.value = _state.value.copy(workspaceProposal = null, busy = true)
        launchAgentXInWorkspaces(ids.toList())
    } catch (e: Exception) {
        // Clears busy, which stays set if the launch throws after the proposal was dismissed.
        _state.value = _state.value.copy(busy = false)
        showError(e)
    }
}
