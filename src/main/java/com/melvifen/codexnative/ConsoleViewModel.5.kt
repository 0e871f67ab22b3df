package com.melvifen.codexnative

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.melvifen.codexnative.data.ApiException
import com.melvifen.codexnative.data.ConnectionState
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.continuationDescendsFrom
import com.melvifen.codexnative.platform.parseDictationSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("agent_x_preferences", Context.MODE_PRIVATE)
    private val api = ConsoleApi(ServerStore(preferences).read())
    private val providerFilter: String? = null

    private val _state = MutableStateFlow(ConsoleUiState())
    val state: StateFlow<ConsoleUiState> = _state.asStateFlow()

    private val refreshMutex = Mutex()
    private var deliberatelyEmptyWorkspaceId: String? = null
    private var explicitlyOpenedArchivedSessionId: String? = null
    @Volatile private var pendingContinuationSessionId: String? = null

    // Reloads workspaces, sessions, models and dictation settings and publishes the new UI state.
    suspend fun refreshAll(silent: Boolean) {
        refreshMutex.withLock {
            try {
                val status = api.status()
                // If the projects request fails, the status object is parsed instead, and status
                // is also used when projects yields no workspaces.
                val legacyProjects = runCatching { api.projects() }.getOrDefault(status)
                val legacyWorkspaces = parse {
                    val parsed = ConsoleJson.workspaces(legacyProjects)
                    parsed.ifEmpty { ConsoleJson.workspaces(status) }
                }
                // Model, provider and dictation metadata fall back to the
                // already-loaded values when their requests fail.
                val loadedModels = runCatching { ConsoleJson.models(api.models()) }
                    .getOrDefault(_state.value.models)
                val models = providerFilter?.let { provider ->
                    loadedModels.filter { (it.provider ?: "codex") == provider }
                } ?: loadedModels
                val loadedProviders = runCatching { ConsoleJson.providers(status) }
                    .getOrDefault(_state.value.providers)
                val dictation = runCatching { parseDictationSettings(api.dictationConfig()) }
                    .getOrDefault(_state.value.dictationSettings)
                val savedWorkspace = preferences.getString("workspace", null)
                // A saved workspace is kept only while it is still listed. Otherwise the first one
                // is used, and the result is null when there are none.
                val workspaceId = savedWorkspace?.takeIf { saved -> legacyWorkspaces.any { it.id == saved } }
                    ?: legacyWorkspaces.firstOrNull()?.id
                val catalogByWorkspace = loadSessionCatalog(workspaceId = workspaceId)
                // Selection precedence: a pending continuation, then the server's
                // last session when it continues the current one, then the current
                // selection, then the saved one.
                val savedSession = preferences.getString("session:$workspaceId", null)
                // A blank lastSessionId counts as absent.
                val serverLast = status.optJSONObject("preferences")
                    ?.optString("lastSessionId")
                    ?.takeIf(String::isNotBlank)
                val currentSelection = _state.value.selectedSessionId
                val preferredId = currentSelection ?: savedSession
                // The server's last session wins only if it is listed and unarchived, and either
                // descends from the current or saved selection or is the pending continuation, so
                // another client's choice cannot replace an unrelated selection.
                val desktopSelection = serverLast
                    ?.let { id -> catalogByWorkspace.firstOrNull { it.id == id && !it.archived } }
                    // Only accept the server's last session when it continues the
                    // preferred one or is the pending continuation.
                    ?.takeIf { candidate ->
                        continuationDescendsFrom(candidate, preferredId, catalogByWorkspace) ||
                            candidate.id == pendingContinuationSessionId
                    }
                    ?.id
                // A workspace the user deliberately left empty gets no automatic selection, even
                // when it has sessions.
                val explicitlyEmptyWorkspace = deliberatelyEmptyWorkspaceId == workspaceId
                val continuationId = when {
                    explicitlyEmptyWorkspace -> null
                    // Keep the selection on a just-created continuation while it is listed.
                    pendingContinuationSessionId != null &&
                        catalogByWorkspace.any { it.id == pendingContinuationSessionId && !it.archived } ->
                        pendingContinuationSessionId
                    desktopSelection != null -> desktopSelection
                    // An archived row stays selected only if it was opened explicitly.
                    else -> currentSelection?.takeIf { selected ->
                        catalogByWorkspace.any { it.id == selected && (!it.archived || selected == explicitlyOpenedArchivedSessionId) }
                    }
                        ?: savedSession?.takeIf { saved ->
                            catalogByWorkspace.any { it.id == saved && !it.archived && it.systemRole != "agent-x" }
                        }
                        ?: catalogByWorkspace
                            .firstOrNull {
                                // Prefer a session from the selected workspace before falling back
                                // to any listed one.
                                it.workspaceId == workspaceId && !it.archived && it.systemRole != "agent-x"
                            }
                            ?.id
                        ?: catalogByWorkspace.firstOrNull { !it.archived && it.systemRole != "agent-x" }?.id
                }
                val sessionId = visibleSelection(continuationId, catalogByWorkspace)
                // Clear the pending continuation once it is selected, so later refreshes fall back
                // to the normal precedence.
                if (sessionId == pendingContinuationSessionId) {
                    pendingContinuationSessionId = null
                }
                // Messages and their cursor reset when the selection changes, so the previous
                // conversation never shows under the new session. A silent refresh keeps any
                // existing error.
                _state.value = _state.value.copy(
                    isLoading = false,
                    isRefreshing = true,
                    connection = ConnectionState.LIVE,
                    workspaces = legacyWorkspaces,
                    models = models,
                    providers = loadedProviders,
                    sessions = catalogByWorkspace,
                    selectedWorkspaceId = workspaceId,
                    selectedSessionId = sessionId,
                    messages = if (sessionId != currentSelection) emptyList() else _state.value.messages,
                    nextMessageCursor = if (sessionId != currentSelection) null else _state.value.nextMessageCursor,
                    dictationSettings = dictation,
                    error = if (silent) _state.value.error else null,
                )
                workspaceId?.let { preferences.edit().putString("workspace", it).apply() }
                // The session is saved under a key for each workspace, so switching workspaces
                // restores that workspace's own selection.
                sessionId?.let { preferences.edit().putString("session:$workspaceId", it).apply() }
                // This still runs while refreshMutex is held.
                refreshConversationLocked()
                dispatchQueue()
            } catch (unauthorized: ApiException) {
                // A 401 always asks for login, even on a silent refresh. Other API errors are
                // shown only when the refresh is not silent.
                if (unauthorized.status == 401) requireLogin() else if (!silent) showError(unauthorized)
                _state.value = _state.value.copy(
                    connection = ConnectionState.OFFLINE,
                )
            } catch (unreachable: Exception) {
                if (!silent) showError(unreachable)
                _state.value = _state.value.copy(
                    connection = ConnectionState.OFFLINE,
                )
            }
        }
    }

}
