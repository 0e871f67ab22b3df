package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.melvifen.codexnative.data.ApiException
import com.melvifen.codexnative.data.ChatMessage
import com.melvifen.codexnative.data.ConnectionState
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleSession
import com.melvifen.codexnative.data.ConsoleUiState
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as CodexConsoleApplication
    private val container get() = app.container

    private val _state = MutableStateFlow(ConsoleUiState())
    private val refreshMutex = Mutex()
    /**
     * The true flag orders this map by access, so its first key is the least recently read or
     * written conversation, not the first one inserted.
     */
    private val messageCache = LinkedHashMap<String, List<ChatMessage>>(16, 0.75f, true)
    private val messageCursorCache = LinkedHashMap<String, String>(16, 0.75f, true)
    private var explicitlyOpenedArchivedSessionId: String? = null
    private val providerFilter: String? = null

    private fun messagesOf(json: JSONObject?): List<ChatMessage> {
        return ConsoleJson.messages(json)
    }

    private fun mergeMessages(fresh: List<ChatMessage>, pending: List<ChatMessage>): List<ChatMessage> {
        return mergeConversationMessages(fresh, pending)
    }

    private fun trimConversationCache() {
        // Keep at most 12 cached conversations, dropping the oldest entries first.
        while (messageCache.size > 12) {
            // With access ordering this picks the least recently used entry; the break guards the
            // loop if the map empties.
            val oldest = messageCache.keys.firstOrNull() ?: break
            messageCache.remove(oldest)
            // The cursor is dropped with its messages so a later load cannot resume paging from a
            // cursor whose messages were evicted.
            messageCursorCache.remove(oldest)
        }
    }

    private fun logicalRepresentative(
        session: ConsoleSession?,
        sessions: List<ConsoleSession> = _state.value.sessions
    ): ConsoleSession? {
        if (session == null) return null
        // A representative that is itself archived or hidden is skipped, so the fallback search
        // below runs.
        sessions
            .firstOrNull { it.id == session.logicalRepresentativeSessionId && !it.archived && !it.liveListHidden }
            ?.let { return it }
        // Picks the visible sibling with the highest recencyScore, ties broken by updatedAt; with
        // no visible sibling the hidden session is returned as is.
        return sessions
            .filter { !it.archived && !it.liveListHidden && it.logicalSessionId == session.logicalSessionId }
            .sortedWith(
                compareByDescending<ConsoleSession> { it.recencyScore }
                    .thenByDescending { it.updatedAt }
            )
            .firstOrNull() ?: session
    }

    private fun visibleSelection(
        sessionId: String?,
        sessions: List<ConsoleSession>
    ): String? {
        // An id not in the list is returned unchanged rather than cleared.
        val selected = sessions.firstOrNull { it.id == sessionId } ?: return sessionId
        // A hidden session stays selected only when the user opened it explicitly; otherwise
        // selection moves to its visible representative.
        if (!selected.liveListHidden || explicitlyOpenedArchivedSessionId == selected.id) return selected.id
        return logicalRepresentative(selected, sessions)?.id
    }

    private suspend fun refreshSelectedSession(selectedId: String?) {
        refreshMutex.withLock {
            try {
                // The selection may have changed while waiting for the lock, so a stale id skips
                // the refresh.
                if (_state.value.selectedSessionId == selectedId) refreshConversationLocked()
            } catch (error: ApiException) {
                // A 401 sends the user to login instead of showing the error; either way the
                // connection falls back to polling.
                if (error.status == 401) requireLogin() else showError(error)
                _state.value = _state.value.copy(connectionState = ConnectionState.POLLING)
            } catch (error: Exception) {
                showError(error)
                _state.value = _state.value.copy(connectionState = ConnectionState.POLLING)
            }
        }
    }

    private suspend fun loadSessionCatalog(
        includeRecentHistory: Boolean = true,
        workspaceId: String = _state.value.selectedWorkspaceId
    ): List<ConsoleSession> = coroutineScope {
        // A blank workspace clears the rail and provider counts, and fetches nothing.
        if (workspaceId.isBlank()) return@coroutineScope emptyList<ConsoleSession>().also {
            _state.update { current -> current.copy(sessions = emptyList(), providerCounts = emptyMap()) }
        }

        val historyPage = async {
            // An unrecognised filter is treated as "active", and only active paging resumes from
            // the stored cursor.
            val historyFilter = _state.value.sessionHistoryFilter.takeIf { it in setOf("active", "archived", "all") } ?: "active"
            container.api.fetchRootSessionPage(
                workspaceId = workspaceId,
                provider = providerFilter,
                filter = historyFilter,
                query = null,
                limit = 100,
                cursor = if (historyFilter == "active") _state.value.sessionCursor else null,
                sort = "updated"
            )
        }
        val activeHistoryLoaded = _state.value.sessionHistoryFilter in setOf("active", "all")
        // Live sessions are fetched unless active rows are already being paged with a cursor.
        val live = if (!activeHistoryLoaded || _state.value.sessionCursor == null) async {
            container.api.fetchLiveSessions(workspaceId)
        } else null
        val archivedInRail = async {
            if (_state.value.sessionHistoryFilter == "active") {
                // An explicitly opened archived session is kept in the rail, fetched when not
                // already listed and only if it belongs to this workspace.
                val selectedArchived = _state.value.selectedSessionId
                    ?.takeIf { explicitlyOpenedArchivedSessionId == it }
                    ?.let { id ->
                        _state.value.sessions.firstOrNull { it.id == id && it.archived }
                            ?: container.api.fetchSession(id).session.takeIf { it.archived && it.workspaceId == workspaceId }
                    }
                container.api.fetchRootSessionPage(
                    workspaceId = workspaceId,
                    provider = providerFilter,
                    filter = "archived",
                    limit = 6,
                    sort = "updated"
                ).rows.filter { it.liveListHidden || it.id == selectedArchived?.id }.take(6) + listOfNotNull(selectedArchived)
            } else emptyList()
        }
        val historyPageResult = historyPage.await()
        val liveSessions = live?.await()
        val archivedInRailSessions = archivedInRail.await()
        val summaryPromises = historyPageResult.rows.filter { candidate ->
            container.sessionSummaryStore.shouldFetch(candidate.id, candidate.canonicalUpdatedAt)
        }.map { candidate ->
            async {
                // A failed summary fetch is dropped so one bad session cannot fail the whole
                // catalog.
                runCatching { container.api.fetchSessionSummary(candidate.id) }.getOrNull()
            }
        }
        val summaries = summaryPromises.awaitAll().filterNotNull()
        val catalogSessions = emptyList<ConsoleSession>().filterProvider()
        val activeRows = if (_state.value.sessionHistoryFilter == "active") {
            mergeCatalogRows(historyPageResult.rows, catalogSessions).filter {
                it.logicalRepresentativeSessionId == it.id && !it.liveListHidden && !it.archived
            }
        } else {
            catalogSessions.filter {
                it.logicalRepresentativeSessionId == it.id && !it.liveListHidden && !it.archived
            }
        }
        // Rows already hidden from the live list are carried over from the current state.
        val hiddenByWorker = _state.value.sessions.filter { it.liveListHidden && !it.archived }
        // A hidden live session is surfaced only when no active row shares its logical session and
        // it needs attention.
        val hiddenLive = liveSessions.orEmpty().filter { live ->
            provider("all", live)
                && activeRows.none { listed -> listed.logicalSessionId == live.logicalSessionId }
                && listOf(
                    "permissionRequired",
                    "pendingUserInput",
                    "recentTurnStarted",
                    "recentTerminalLiveCloseMaterializationRequired"
                ).any { live.booleanState(it) }
        }
        SessionSummaryHydrator.apply(
            mergeCatalogRows(activeRows, hiddenByWorker + hiddenLive, summaries),
            summaries
        )
    }

    private fun List<ConsoleSession>.filterProvider(): List<ConsoleSession> {
        val providerFilter = providerFilter ?: return this
        return filter { it.provider == providerFilter }
    }

    fun setSessionHistoryFilter(filter: String) {
        val next = if (filter in setOf("active", "archived", "all")) filter else "active"
        if (_state.value.sessionHistoryFilter == next) return
        // Rows, cursor and total are cleared so the reload does not page the new filter with the
        // old cursor.
        _state.value = _state.value.copy(sessionHistoryFilter = next, sessions = emptyList(), sessionCursor = null, sessionTotal = null)
        loadWorkspaceSessionHistory(reset = true)
    }

}
