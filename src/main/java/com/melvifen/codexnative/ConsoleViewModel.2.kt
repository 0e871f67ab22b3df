package com.melvifen.codexnative

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.AgentXDashboard
import com.melvifen.codexnative.data.ApiException
import com.melvifen.codexnative.data.ChatMessage
import com.melvifen.codexnative.data.ConnectionState
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.QueueStore
import kotlin.math.min
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class ConsoleViewModel(
    application: Application,
    val api: ConsoleApi = (application as CodexNativeApplication).api,
    storageNamespace: String = "native",
    private val updateChecksEnabled: Boolean = true,
    private val providerFilter: String? = null
) : AndroidViewModel(application) {
    private val queueStore = QueueStore(application, storageNamespace)
    /**
     * The "native" namespace keeps the plain file name, and every other namespace gets its own
     * suffixed preferences file.
     */
    private val preferences =
        application.getSharedPreferences(
            if (storageNamespace == "native") "console_preferences" else "console_preferences_$storageNamespace",
            Context.MODE_PRIVATE
        )
    /**
     * Caps the restored draft at 80,000 characters.
     */
    private val restoredDraft = preferences.getString(KEY_COMPOSER_DRAFT, "").orEmpty().take(80_000)
    /**
     * Saved selection offsets are clamped to the restored draft, so a cut draft never leaves the
     * cursor past its end. With no saved offsets, the cursor sits at the end of the draft.
     */
    private val _state = MutableStateFlow(
        ConsoleUiState(
            queue = queueStore.load(),
            composerDraft = restoredDraft,
            composerSelectionStart = preferences.getInt(KEY_COMPOSER_SELECTION_START, restoredDraft.length).coerceIn(0, restoredDraft.length),
            composerSelectionEnd = preferences.getInt(KEY_COMPOSER_SELECTION_END, restoredDraft.length).coerceIn(0, restoredDraft.length)
        )
    )
    val state = _state.asStateFlow()

    private var polling: Job? = null
    private var metricsPolling: Job? = null
    private var billingPolling: Job? = null
    private var eventStream: Job? = null
    private var pendingAgentXLaunch: PendingAgentXLaunch? = null
    @Volatile
    private var pendingContinuationSessionId: String? = null
    @Volatile
    private var streamHealthy = false
    private var bootstrapJob: Job? = null
    private var deliberatelyEmptyWorkspaceId: String? = null
    private var explicitlyOpenedArchivedSessionId: String? = null
    private val refreshMutex = Mutex()
    private val dispatchMutex = Mutex()
    private val sessionHistoryMutex = Mutex()
    /**
     * With one buffer slot, refresh requests sent during a running refresh collapse into a single
     * follow-up refresh.
     */
    private val refreshSignals = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private val messageCache = LinkedHashMap<String, List<ChatMessage>>()
    private val messageCursorCache = LinkedHashMap<String, String>()
    private val pendingAgentXDismissals = linkedSetOf<String>()

    init {
        viewModelScope.launch {
            // distinctUntilChanged means only a change in statusRefreshKey, not every state
            // update, triggers this work.
            state
                .map { it.statusRefreshKey() }
                .distinctUntilChanged()
                .collect {
                    invalidateActivityView()
                    processLiveQueue()
                }
        }
        viewModelScope.launch {
            refreshSignals.collect { refresh() }
        }
        bootstrap()
    }

    private fun visibleAgentXDashboard(dashboard: AgentXDashboard?): AgentXDashboard? {
        // With nothing pending, the same dashboard instance is returned.
        if (dashboard == null || pendingAgentXDismissals.isEmpty()) return dashboard
        // Sessions awaiting dismissal are hidden from both the list and the cards, and the count
        // is recomputed to match.
        val archivable = dashboard.archivableSessionIds.filterNot { it in pendingAgentXDismissals }
        return dashboard.copy(
            archivableSessionIds = archivable,
            archivableCount = archivable.size,
            cards = dashboard.cards.filterNot { it.sessionId in pendingAgentXDismissals }
        )
    }

    private fun bootstrap() {
        // Keeps a second retry loop from starting while one is still running.
        if (bootstrapJob?.isActive == true) return
        bootstrapJob = viewModelScope.launch {
            if (updateChecksEnabled) checkUpdate()
            var backoff = 1_000L
            while (true) {
                try {
                    api.status()
                    _state.value = _state.value.copy(
                        isLoading = false,
                        authenticated = true,
                        error = null
                    )
                    startConnectedMode()
                    // Leaving the coroutine here is the only exit on success.
                    return@launch
                } catch (error: ApiException) {
                    // A 401 ends the loop with no retry. Only a later bootstrap, such as the one
                    // from onForeground, tries again.
                    if (error.status == 401) {
                        _state.value = _state.value.copy(
                            isLoading = false,
                            authenticated = false,
                            connectionState = ConnectionState.OFFLINE
                        )
                        return@launch
                    }
                    _state.value = _state.value.copy(
                        isLoading = false,
                        connectionState = ConnectionState.OFFLINE,
                        error = error.message
                    )
                } catch (error: Exception) {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        connectionState = ConnectionState.OFFLINE,
                        error = friendly(error)
                    )
                }
                // Retry with exponential backoff, capped at 30 seconds.
                delay(backoff)
                // Delays run 1000, 1800, 3240, 5832, 10497 and 18894 ms, and every retry after
                // that waits 30000 ms.
                backoff = min(30_000L, (backoff * 1.8).toLong())
            }
        }
    }

    fun onForeground() {
        if (!state.value.authenticated) {
            bootstrap()
            return
        }
        if (updateChecksEnabled) checkUpdate()
        viewModelScope.launch { startConnectedMode() }
    }

    private companion object {
        const val KEY_COMPOSER_DRAFT = "composer_draft"
        const val KEY_COMPOSER_SELECTION_START = "composer_selection_start"
        const val KEY_COMPOSER_SELECTION_END = "composer_selection_end"
    }
}
