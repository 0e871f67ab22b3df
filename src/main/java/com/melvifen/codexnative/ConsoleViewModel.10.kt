package com.melvifen.codexnative

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.ChatMessage
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    private var deliberatelyEmptyWorkspaceId: String? = null
    private var explicitlyOpenedArchivedSessionId: String? = null
    @Volatile
    private var pendingContinuationSessionId: String? = null
    private val preferences = application.getSharedPreferences("codex-native", Context.MODE_PRIVATE)
    val api = ConsoleApi(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_PUBLISHABLE_KEY) { preferences.getString("refresh_token", null) }
    private val _state = MutableStateFlow(ConsoleUiState())
    private val refreshMutex = Mutex()
    private val messageCache = LinkedHashMap<String, List<ChatMessage>>()
    // Curseurs conservés avec le cache des messages de chaque session.
    private val messageCursorCache = LinkedHashMap<String, String?>()

    fun selectSession(id: String): Job = viewModelScope.launch {
        pendingContinuationSessionId = null
        _state.value.selectedSessionId?.let {
            // Save the outgoing session's messages and cursor so that returning to it shows its
            // history at once, before the refresh completes.
            messageCache[it] = _state.value.messages
            messageCursorCache[it] = _state.value.nextMessageCursor
        }
        val selected = _state.value.sessions.firstOrNull { it.id == id }
        if (selected?.archived == true) {
            // Une session archivée est restaurée côté serveur, puis seul son
            // booléen est remplacé localement, sans recharger toute la liste.
            _state.value = _state.value.copy(
                title = "Réouverture de « ${selected.title} »…"
            )
            try {
                api.sessionAction(id, "restore")
            } catch (error: Exception) {
                showError(error)
                // If the restore fails, the selection and the archived flag stay unchanged.
                return@launch
            }
            _state.value = _state.value.copy(
                sessions = _state.value.sessions.map {
                    if (it.id == id) it.copy(archived = false) else it
                },
                title = "Session rouverte. Tu peux continuer dans le même historique."
            )
        }
        val shouldExposeSession = selected?.liveListHidden == true
        val workspace = selected?.workspaceId ?: _state.value.selectedWorkspaceId
        deliberatelyEmptyWorkspaceId = null
        // Une session masquée de la liste principale est retenue comme ouverte
        // explicitement.
        explicitlyOpenedArchivedSessionId = if (shouldExposeSession) id else null
        // The last session is remembered per workspace under "session:<workspace>", next to the
        // last workspace.
        preferences.edit().putString("workspace", workspace).putString("session:$workspace", id).apply()
        val cached = messageCache[id].orEmpty()
        val cachedCursor = messageCursorCache[id]
        _state.value = _state.value.copy(
            selectedWorkspaceId = workspace, selectedSessionId = id, sessionDetail = null,
            messages = cached, runs = emptyList(), events = emptyList(), pendingApprovals = emptyList(),
            nextMessageCursor = cachedCursor
        )
        // L'historique en cache et son curseur restent affichés pendant le
        // rechargement de la session.
        refreshSelectedSession(id)
    }

    fun loadOlder() {
        val sessionId = _state.value.selectedSessionId ?: return
        val cursor = _state.value.nextMessageCursor ?: return
        // The flag is set synchronously, before the coroutine starts, so a second call made before
        // the fetch ends returns here.
        if (_state.value.loadingOlder) return
        _state.value = _state.value.copy(loadingOlder = true)
        viewModelScope.launch {
            // Le mutex de rafraîchissement rend cette mise à jour exclusive :
            // la déduplication se fait sur l'état le plus récent.
            refreshMutex.withLock {
            try {
                val json = api.messages(sessionId, cursor, 12)
                val older = parse { ConsoleJson.messages(json) }
                // The user switched sessions while the page was loading, so the page is dropped
                // and only the flag is cleared.
                if (_state.value.selectedSessionId != sessionId) {
                    _state.value = _state.value.copy(loadingOlder = false)
                    return@withLock
                }
                val existing = _state.value.messages
                val knownIds = existing.map { it.id }.toSet()
                // Older messages go in front, and ids already shown are skipped. Existing [5,6]
                // plus fetched [3,4,5] gives [3,4,5,6].
                val merged = older.filterNot { it.id in knownIds } + existing
                // optString gives "" when the key is missing, so a missing or blank cursor becomes
                // null and ends paging.
                val nextCursor = json.optString("nextCursor").takeIf { it.isNotBlank() }
                _state.value = _state.value.copy(
                    messages = merged,
                    nextMessageCursor = nextCursor,
                    loadingOlder = false
                )
            } catch (error: Exception) {
                // The cursor is kept, so a later call can retry the same page.
                _state.value = _state.value.copy(error = friendly(error), loadingOlder = false)
            }
            }
        }
    }

}
