/*
 * Holds the whole console screen state in one StateFlow and drives it from server calls and user
 * actions. Bootstrap retries the status check with backoff, then connected mode runs a full
 * refresh, opens the event stream and starts loops for fallback polling, metrics and billing.
 * Stream events and most actions emit refreshSignals, while refreshAll and refreshConversation
 * share refreshMutex to pick the selected session and reload its messages, jobs, agents, questions
 * and queue. Outgoing messages wait in a local queue kept in QueueStore, which dispatchQueue sends
 * one at a time under dispatchMutex. Draft editing, dictation, attachments, shared content,
 * Agent-X launches and remote computers all update the same state by copying it.
 */
package com.melvifen.codexnative

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.AgentActivity
import com.melvifen.codexnative.data.AgentXDashboard
import com.melvifen.codexnative.data.ApiException
import com.melvifen.codexnative.data.ChatMessage
import com.melvifen.codexnative.data.ConnectionState
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleSession
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.DictationMode
import com.melvifen.codexnative.data.DictationPhase
import com.melvifen.codexnative.data.DictationSettings
import com.melvifen.codexnative.data.Job as ConsoleJob
import com.melvifen.codexnative.data.LocalAttachment
import com.melvifen.codexnative.data.PendingQuestion
import com.melvifen.codexnative.data.QueueStore
import com.melvifen.codexnative.data.QueuedMessage
import com.melvifen.codexnative.data.RemoteConversation
import com.melvifen.codexnative.data.attachmentReadFailure
import com.melvifen.codexnative.data.continuationDescendsFrom
import com.melvifen.codexnative.platform.parseDictationSettings
import com.melvifen.codexnative.platform.toJson
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Billing is reloaded without force every 60 s by the loop that startConnectedMode launches;
 * refreshOpenAIBilling is the only caller that forces a reload.
 */
private const val BILLING_POLL_INTERVAL_MS = 60_000L
/**
 * Gap between fallback polls. The poll loop also waits this long before its first check, and it
 * refreshes the conversation only while streamHealthy is false.
 */
private const val FALLBACK_POLL_INTERVAL_MS = 2_500L
/**
 * Size of the newest page fetched on every conversation refresh; earlier messages come in pages of
 * OLDER_MESSAGE_LIMIT through loadOlder, which follows the stored cursor.
 */
private const val INITIAL_MESSAGE_LIMIT = 6
private const val METRICS_POLL_INTERVAL_MS = 15_000L
private const val OLDER_MESSAGE_LIMIT = 12

/**
 * Appends a finished transcript to a draft with one space between them. It drops trailing
 * whitespace from the draft and both ends of the transcript, then caps the result at 80 000
 * characters. Example: base "Bonjour  " and transcript " monde " give "Bonjour monde". A blank
 * base yields the transcript alone, and a blank transcript yields only the end-trimmed base.
 */
fun appendDictationText(base: String, transcript: String): String {
    val prefix = base.trimEnd()
    val trimmed = transcript.trim()
    if (trimmed.isBlank()) return prefix.take(80_000)
    return (if (prefix.isBlank()) trimmed else "$prefix $trimmed").take(80_000)
}

/**
 * Replaces the snapshot's selection with the transcript and returns the new text together with a
 * cursor placed after the inserted words. Start is clamped into the text and end to at least
 * start, so a reversed selection becomes an insertion point at start. Example: text "abc def",
 * start = end = 3, transcript "xyz". Left "abc" gets a leading space, and right " def" already
 * starts with whitespace, so no space is added after. The result is "abc xyz def" with cursor 3 +
 * 4 = 7.
 */
fun insertDictationText(snapshot: DictationDraftSnapshot, transcript: String): Pair<String, Int> {
    val start = snapshot.start.coerceIn(0, snapshot.text.length)
    val end = snapshot.end.coerceIn(start, snapshot.text.length)
    val trimmed = transcript.trim()
    // A blank transcript leaves the text untouched apart from the 80 000 cap and collapses the
    // cursor to the clamped start.
    if (trimmed.isBlank()) return snapshot.text.take(80_000) to start

    val left = snapshot.text.substring(0, start)
    val right = snapshot.text.substring(end)
    // Separate the insertion from neighbouring words, except next to whitespace or punctuation.
    val firstAddsSpace = left.isNotBlank() &&
        !left.last().isWhitespace() &&
        trimmed.firstOrNull() !in listOf(',', '.', ';', '!', '?', ':')
    // A trailing space is added only when the right side begins with a visible character that is
    // not punctuation. For "abc|def" the insertion becomes " xyz " and the result is "abc xyz
    // def".
    val insertion = buildString {
        if (firstAddsSpace) append(' ')
        append(trimmed)
        if (right.isNotBlank() &&
            !right.first().isWhitespace() &&
            right.first() !in listOf(',', '.', ';', '!', '?', ':')
        ) append(' ')
    }
    val inserted = (left + insertion + right).take(80_000)
    // The cursor stops after the inserted words, before any trailing space added above. It is
    // clamped because the 80 000 cap may have shortened the text. In the "abc|def" case it lands
    // at 7, just before the space that precedes "def".
    val cursor = (left.length + insertion.trimEnd().length).coerceAtMost(inserted.length)
    return inserted to cursor
}

/**
 * Owns the console screen state for one storage namespace. The api default reads it from the
 * application cast to CodexNativeApplication, so a caller whose Application is another type must
 * pass api. storageNamespace selects the QueueStore and the preferences file. updateChecksEnabled
 * gates checkUpdate at startup and on foreground. providerFilter, when set, limits models, history
 * sessions and the provider of sessions created here.
 */
class ConsoleViewModel @JvmOverloads constructor(
    application: Application,
    val api: ConsoleApi = (application as CodexNativeApplication).api,
    storageNamespace: String = "native",
    private val updateChecksEnabled: Boolean = true,
    private val providerFilter: String? = null
) : AndroidViewModel(application) {
    private val queueStore = QueueStore(application, storageNamespace)
    /**
     * The default namespace keeps the plain file name, while any other namespace gets its own
     * file. Drafts, the last event id and the saved workspace and session choices are therefore
     * kept apart per namespace.
     */
    internal val preferences =
        application.getSharedPreferences(
            if (storageNamespace == "native") "console_preferences" else "console_preferences_$storageNamespace",
            Context.MODE_PRIVATE
        )
    /**
     * The saved draft is capped at 80 000 characters, like every draft set through setDraft.
     */
    private val restoredDraft = preferences.getString(KEY_COMPOSER_DRAFT, "").orEmpty().take(80_000)
    /**
     * The saved selection defaults to the end of the draft and is clamped, because stored
     * positions may point past a draft that the cap shortened.
     */
    internal val _state = MutableStateFlow(
        ConsoleUiState(
            messageQueue = queueStore.load(),
            draft = restoredDraft,
            draftSelectionStart = preferences.getInt(KEY_COMPOSER_SELECTION_START, restoredDraft.length).coerceIn(0, restoredDraft.length),
            draftSelectionEnd = preferences.getInt(KEY_COMPOSER_SELECTION_END, restoredDraft.length).coerceIn(0, restoredDraft.length)
        )
    )
    val state = _state.asStateFlow()

    /**
     * Handles of the three loops that startConnectedMode launches; each is relaunched only when
     * not active, and logout and requireLogin cancel them.
     */
    private var polling: Job? = null
    private var metricsPolling: Job? = null
    private var billingPolling: Job? = null
    /**
     * The single event stream job; startEventStream cancels any previous one before launching a
     * new one.
     */
    private var eventStream: Job? = null
    /**
     * Set when a message targets the Agent-X session and held while the workspace proposal is
     * open. It is cleared once the launch succeeds, is dismissed or fails.
     */
    private var pendingAgentXLaunch: PendingAgentXLaunch? = null
    /**
     * Written from the event stream callback and read by both refresh methods. While it names a
     * listed, unarchived session, the refreshes select that session. It is cleared once it becomes
     * the selection, or when the user picks a workspace or a session.
     */
    @Volatile
    private var pendingContinuationSessionId: String? = null
    /**
     * True from the stream's onConnected until the stream fails or is cancelled; the fallback poll
     * skips its refresh while it is true.
     */
    @Volatile
    private var streamHealthy = false
    /**
     * Keeps bootstrap from running twice; once the job has finished, a later onForeground can
     * start it again.
     */
    private var bootstrapJob: Job? = null
    /**
     * When it equals the workspace being refreshed, refreshAll and refreshConversation select no
     * session, so that workspace stays empty. Choosing a workspace or a session, or launching a
     * new session, clears it.
     */
    internal var deliberatelyEmptyWorkspaceId: String? = null
    /**
     * Lets a session that is archived or hidden from the live list stay selected; selectSession
     * sets it for hidden rows and clears it for any other row.
     */
    internal var explicitlyOpenedArchivedSessionId: String? = null
    /**
     * Serializes refreshAll, refreshConversation, refreshSelectedSession and loadOlder. A
     * coroutine Mutex is not reentrant, so code already holding it must call
     * refreshConversationLocked rather than those methods.
     */
    private val refreshMutex = Mutex()
    /**
     * Lets dispatchQueue drain the queue from only one coroutine at a time, so one queued entry is
     * not sent twice in parallel.
     */
    private val dispatchMutex = Mutex()
    /**
     * Keeps history page loads one at a time, so two calls cannot fetch with the same cursor.
     */
    private val sessionHistoryMutex = Mutex()
    /**
     * One buffered slot: tryEmit succeeds while the slot is free and drops the signal while it is
     * full. A burst of stream events therefore collapses into at most one pending refresh request.
     */
    private val refreshSignals = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * Access-ordered map: iteration starts with the session least recently read or written, and
     * trimConversationCache removes that one first.
     */
    private val messageCache = LinkedHashMap<String, List<ChatMessage>>(16, 0.75f, true)
    /**
     * Cursor for each cached conversation, kept under the same keys as messageCache and trimmed
     * together with it.
     */
    private val messageCursorCache = LinkedHashMap<String, String?>(16, 0.75f, true)
    /**
     * Sessions whose dashboard card is being dismissed. visibleAgentXDashboard hides them, so a
     * refresh that finishes during the request does not bring the card back.
     */
    private val pendingAgentXDismissals = linkedSetOf<String>()
    /**
     * Attachment limits shared by addAttachments and receiveSharedContent: 8 files, 25 MiB per
     * file, 10 MiB per image and 40 MiB in total.
     */
    private val MaximumAttachments = 8
    private val MaximumAttachmentBytes = 25L * 1024L * 1024L
    private val MaximumImageAttachmentBytes = 10L * 1024L * 1024L
    private val MaximumTotalAttachmentBytes = 40L * 1024L * 1024L

    init {
        viewModelScope.launch {
            // A change of login state or connection requests a quiet refresh and tries to send the
            // local queue. StateFlow hands its current value to a new collector, so this also runs
            // once at start.
            state
                .map { it.statusRefreshKey() }
                .distinctUntilChanged()
                .collect {
                    invalidateActivityView()
                    processLiveQueue()
                }
        }
        viewModelScope.launch {
            // Each refresh request emitted into refreshSignals is handed to DelayedRefresher for
            // this view model.
            refreshSignals.collect(DelayedRefresher(this@ConsoleViewModel))
        }
        viewModelScope.launch {
            DraftFlow(state).distinctUntilChanged().collect(DraftPersister(this@ConsoleViewModel))
        }
        bootstrap()
    }

    /**
     * Hides the cards and archivable ids of sessions whose dismissal is still in flight, and
     * recounts archivableCount from the filtered list. Example: archivable ids a, b and c with b
     * pending give a, c and a count of 2. A null dashboard, or no pending dismissals, returns the
     * dashboard unchanged.
     */
    private fun visibleAgentXDashboard(dashboard: AgentXDashboard?): AgentXDashboard? {
        if (dashboard == null || pendingAgentXDismissals.isEmpty()) return dashboard
        val archivable = dashboard.archivableSessionIds.filterNot { it in pendingAgentXDismissals }
        return dashboard.copy(
            archivableSessionIds = archivable,
            archivableCount = archivable.size,
            cards = dashboard.cards.filterNot { it.sessionId in pendingAgentXDismissals }
        )
    }

    /**
     * Retries the status check until it succeeds or the server answers 401. Success marks the user
     * authenticated and enters connected mode. A 401 stops on the login screen. Any other failure
     * shows offline with the error, then retries.
     */
    private fun bootstrap() {
        if (bootstrapJob?.isActive == true) return
        bootstrapJob = viewModelScope.launch {
            if (updateChecksEnabled) checkUpdate()
            var backoff = 1_000L
            while (true) {
                try {
                    api.status()
                    _state.value = _state.value.copy(
                        booting = false,
                        authenticated = true,
                        error = null
                    )
                    startConnectedMode()
                    return@launch
                } catch (error: ApiException) {
                    if (error.status == 401) {
                        _state.value = _state.value.copy(
                            booting = false,
                            authenticated = false,
                            connection = ConnectionState.OFFLINE
                        )
                        return@launch
                    }
                    _state.value = _state.value.copy(
                        booting = false,
                        connection = ConnectionState.OFFLINE,
                        error = error.message
                    )
                } catch (error: Exception) {
                    _state.value = _state.value.copy(
                        booting = false,
                        connection = ConnectionState.OFFLINE,
                        error = error.friendly()
                    )
                }
                // Retry with exponential backoff, capped at 30 seconds.
                delay(backoff)
                // Waits run 1 000, 1 800, 3 240, 5 832 ms and so on, each 1.8 times the last,
                // until they reach 30 000 ms.
                backoff = min(30_000L, (backoff * 1.8).toLong())
            }
        }
    }

    /**
     * An unauthenticated return starts bootstrap again, which does nothing while one is already
     * running. Otherwise startConnectedMode reruns refreshAll and replaces the event stream, while
     * the polling loops are kept if they are still active.
     */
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

    fun login(token: String) {
        // A blank token, or a login already in flight, is ignored. loggingIn is set inside the
        // coroutine and cleared on success and in each catch.
        if (token.isBlank() || _state.value.loggingIn) return
        viewModelScope.launch {
            _state.value = _state.value.copy(loggingIn = true, error = null)
            try {
                api.login(token)
                _state.value = _state.value.copy(loggingIn = false, authenticated = true, notice = "Connexion réussie.")
                startConnectedMode()
            } catch (e: ApiException) {
                // A 401 gets a dedicated message about an invalid or expired code; other API
                // errors use their own message.
                val message = when (e.status) {
                    401 -> "Code invalide ou expiré. Redemande le code d’accès de ce volet."
                    else -> e.friendly()
                }
                _state.value = _state.value.copy(loggingIn = false, error = message)
            } catch (e: Exception) {
                _state.value = _state.value.copy(loggingIn = false, error = e.friendly())
            }
        }
    }

    /**
     * Stops the stream and all polling before telling the server, then resets the state while
     * keeping the update offer and the message queue, so queued messages outlive a logout.
     */
    fun logout(): Job = viewModelScope.launch {
        eventStream?.cancel()
        streamHealthy = false
        polling?.cancel()
        metricsPolling?.cancel()
        billingPolling?.cancel()
        api.logout()
        val update = _state.value.update
        val queue = _state.value.messageQueue
        _state.value = ConsoleUiState(booting = false, update = update, messageQueue = queue)
    }

    private suspend fun startConnectedMode() {
        // refreshAll runs first. If it met a 401, it has already called requireLogin, and the
        // check below skips the stream and the loops.
        refreshAll(silent = false)
        if (!_state.value.authenticated) return
        startEventStream()
        // Fallback poll: after each 2.5 s wait it refreshes the conversation only when the stream
        // is not healthy, so it sends no requests while events arrive.
        if (polling?.isActive != true) polling = viewModelScope.launch { delay(FALLBACK_POLL_INTERVAL_MS); while (true) { if (!streamHealthy) refreshConversation(silent = true); delay(FALLBACK_POLL_INTERVAL_MS) } }
        // Metrics are polled every 15 s; a failed call keeps the last metrics on screen.
        if (metricsPolling?.isActive != true) metricsPolling = viewModelScope.launch {
            while (true) {
                try {
                    val json = api.metrics()
                    val metrics = parse { ConsoleJson.metrics(json) }
                    _state.value = _state.value.copy(metrics = metrics)
                } catch (error: Throwable) {
                    // Indicateurs indisponibles : on réessaie au prochain cycle.
                }
                delay(METRICS_POLL_INTERVAL_MS)
            }
        }
        // Billing loop: a non-forced load every 60 s, whose failures only set the billing error
        // field.
        if (billingPolling?.isActive != true) billingPolling = viewModelScope.launch { while (true) { loadOpenAIBilling(false); delay(BILLING_POLL_INTERVAL_MS) } }
    }

    fun refreshOpenAIBilling() = viewModelScope.launch { loadOpenAIBilling(force = true) }

    /**
     * On failure the previous billing data stays and only its error field is set, so the figures
     * already shown remain visible.
     */
    private suspend fun loadOpenAIBilling(force: Boolean) {
        runCatching {
            val json = api.openAIBilling(force)
            parse { ConsoleJson.openAIBilling(json) }
        }.onSuccess { billing ->
            _state.value = _state.value.copy(openAIBilling = billing)
        }.onFailure { error ->
            _state.value = _state.value.copy(openAIBilling = _state.value.openAIBilling.copy(error = error.friendly()))
        }
    }

    /**
     * Applies a streamed assistant text delta to the matching job and reports whether the event
     * was a delta. The type is lowercased, with dots and slashes turned into underscores, so
     * assistant.delta and assistant/delta both match. The result is true for every delta, even one
     * with no job id or no matching job, so the caller never turns deltas into refresh requests.
     */
    private fun applyAssistantDelta(event: JSONObject): Boolean {
        val normalized = event.optString("type").lowercase().replace('.', '_').replace('/', '_')
        if (normalized != "assistant_delta") return false
        val payload = event.optJSONObject("payload") ?: JSONObject()
        // Job id, delta and liveText are read from the payload first, and from the event's top
        // level when they are absent there.
        val jobId = event.optString("jobId").ifBlank { payload.optString("jobId") }
        if (jobId.isBlank()) return true
        val delta = payload.optString("delta", event.optString("delta"))
        val snapshot = payload.optString("liveText", event.optString("liveText"))
        var changed = false
        val jobs = _state.value.jobs.map { job ->
            if (job.id != jobId) return@map job
            changed = true
            // A full snapshot wins over appending the delta; the text is capped to its last 200 000 chars.
            job.copy(progress = "Codex rédige sa réponse…", liveText = snapshot.ifBlank { job.liveText + delta }.takeLast(200_000))
        }
        // The state is published only when a job matched, so deltas for unknown jobs cause no
        // state change.
        if (changed) _state.value = _state.value.copy(jobs = jobs)
        return true
    }

    /**
     * Keeps one server event stream open and reconnects after every end or failure. The stream
     * resumes from the last event id saved in preferences, and each event's id, when present, is
     * saved before the event is handled. A normal return from streamEvents becomes an exception,
     * so it goes through the same reconnect path. Cancellation is rethrown so that logout and
     * requireLogin stop the loop. A 401 calls requireLogin and stops. Other failures show POLLING,
     * and the fallback poll refreshes until the stream is back.
     */
    private fun startEventStream() {
        eventStream?.cancel()
        eventStream = viewModelScope.launch {
            // Reconnect delay grows by 1.8x after each failure, capped at 15 s.
            var delayMs = 1_000L
            while (true) {
                try {
                    streamHealthy = false
                    _state.value = _state.value.copy(connection = ConnectionState.CONNECTING)
                    api.streamEvents(
                        lastEventId = preferences.getString("last_event_id", null),
                        onConnected = {
                            streamHealthy = true
                            _state.value = _state.value.copy(connection = ConnectionState.LIVE)
                        }
                    ) { event ->
                        event.stringId()?.let { preferences.edit().putString("last_event_id", it).apply() }
                        if (applyAssistantDelta(event)) return@streamEvents
                        // A continuation that starts from the selected session makes the next
                        // refresh move to the new session. The new id comes from
                        // payload.continuationSessionId, else from the event's sessionId. Clearing
                        // the empty-workspace and opened-archived markers keeps them from blocking
                        // that move.
                        if (event.optString("type") == "session.continuation.started") {
                            val oldSessionId = event.optString("sourceSessionId").takeIf(String::isNotBlank)
                            val payload = event.optJSONObject("payload")
                            val newSessionId = payload?.optString("continuationSessionId")?.takeIf(String::isNotBlank)
                                ?: event.optString("sessionId").takeIf(String::isNotBlank)
                            if (oldSessionId != null && newSessionId != null && _state.value.selectedSessionId == oldSessionId) {
                                deliberatelyEmptyWorkspaceId = null
                                explicitlyOpenedArchivedSessionId = null
                                pendingContinuationSessionId = newSessionId
                                _state.value = _state.value.copy(notice = "Contexte critique atteint : bascule automatique vers la suite.")
                            }
                        }
                        // Every non-delta event requests a refresh; the single buffered slot of
                        // refreshSignals merges bursts.
                        refreshSignals.tryEmit(Unit)
                    }
                    throw IllegalStateException("Flux fermé")
                } catch (error: CancellationException) {
                    streamHealthy = false
                    throw error
                } catch (error: ApiException) {
                    streamHealthy = false
                    if (error.status == 401) { requireLogin(); return@launch }
                    _state.value = _state.value.copy(connection = ConnectionState.POLLING)
                } catch (_: Exception) {
                    streamHealthy = false
                    _state.value = _state.value.copy(connection = ConnectionState.POLLING)
                }
                // Reconnect waits grow 1 000, 1 800, 3 240 ms and onward, up to 15 000 ms.
                delay(delayMs)
                delayMs = min(15_000L, (delayMs * 1.8).toLong())
            }
        }
    }

    // Reloads workspaces, sessions, models and dictation settings and publishes the new UI state.
    suspend fun refreshAll(silent: Boolean) {
        // Holds refreshMutex for the whole reload, so it never overlaps refreshConversation,
        // refreshSelectedSession or loadOlder.
        refreshMutex.withLock {
            try {
                // The status call is required: any failure here, including a 401, lands in the
                // catch blocks below. A failed projects call reuses the status JSON, and an empty
                // workspace list from projects falls back to workspaces parsed from status.
                val status = api.status()
                val legacyProjects = runCatching { api.projects() }.getOrDefault(status)
                val legacyWorkspaces = parse {
                    val parsed = ConsoleJson.workspaces(legacyProjects)
                    parsed.ifEmpty { ConsoleJson.workspaces(status) }
                }
                // Model, provider and dictation metadata fall back to the
                // already-loaded values when their requests fail.
                val loadedModels = runCatching { ConsoleJson.models(api.models()) }
                    .getOrDefault(_state.value.models)
                // With a provider filter set, models that name no provider count as codex.
                val models = providerFilter?.let { provider ->
                    loadedModels.filter { (it.provider ?: "codex") == provider }
                } ?: loadedModels
                val loadedProviders = runCatching { ConsoleJson.providers(status) }
                    .getOrDefault(_state.value.providers)
                val dictation = runCatching { parseDictationSettings(api.dictationConfig()) }
                    .getOrDefault(_state.value.dictationSettings)
                val savedWorkspace = preferences.getString("workspace", null)
                // A saved workspace is kept only while the server still lists it. Otherwise the
                // first workspace is chosen, or none when the list is empty.
                val workspaceId = savedWorkspace?.takeIf { saved -> legacyWorkspaces.any { it.id == saved } }
                    ?: legacyWorkspaces.firstOrNull()?.id
                val catalogByWorkspace = loadSessionCatalog(workspaceId = workspaceId)
                // Selection precedence: a pending continuation, then the server's
                // last session when it continues the current one, then the current
                // selection, then the saved one.
                val savedSession = preferences.getString("session:$workspaceId", null)
                val serverLast = status.optJSONObject("preferences")
                    ?.optString("lastSessionId")
                    ?.takeIf(String::isNotBlank)
                val currentSelection = _state.value.selectedSessionId
                // The current selection is preferred over the saved one. The server's last session
                // is accepted below only when it descends from this one or is the pending
                // continuation.
                val preferredId = currentSelection ?: savedSession
                val desktopSelection = serverLast
                    ?.let { id -> catalogByWorkspace.firstOrNull { it.id == id && !it.archived } }
                    // Only accept the server's last session when it continues the
                    // preferred one or is the pending continuation.
                    ?.takeIf { candidate ->
                        continuationDescendsFrom(candidate, preferredId, catalogByWorkspace) ||
                            candidate.id == pendingContinuationSessionId
                    }
                    ?.id
                val explicitlyEmptyWorkspace = deliberatelyEmptyWorkspaceId == workspaceId
                // Example: with no pending continuation, no accepted server choice, and a current
                // selection that is now archived without having been opened explicitly, the saved
                // session is tried first. Next comes the first open, non Agent-X session of this
                // workspace, then the first such session anywhere in the catalog.
                val candidateSessionId = when {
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
                                it.workspaceId == workspaceId && !it.archived && it.systemRole != "agent-x"
                            }
                            ?.id
                        ?: catalogByWorkspace.firstOrNull { !it.archived && it.systemRole != "agent-x" }?.id
                }
                // A session hidden from the live list is replaced by its logical representative,
                // unless it was opened explicitly.
                val sessionId = visibleSelection(candidateSessionId, catalogByWorkspace)
                // The pending continuation is finished once it has become the selection.
                if (sessionId == pendingContinuationSessionId) {
                    pendingContinuationSessionId = null
                }
                // Messages and their cursor are cleared when the selection changes, so the
                // previous session's history is not shown under the new one. A silent refresh
                // keeps any error already shown; a loud one clears it.
                _state.value = _state.value.copy(
                    booting = false,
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
                // Both choices are saved. The session key is per workspace, so each workspace
                // remembers its own last session.
                workspaceId?.let { preferences.edit().putString("workspace", it).apply() }
                sessionId?.let { preferences.edit().putString("session:$workspaceId", it).apply() }
                // The locked variant is used because refreshMutex is already held. dispatchQueue
                // then sends the local messages that were waiting for this connection.
                refreshConversationLocked()
                dispatchQueue()
            } catch (unauthorized: ApiException) {
                // A 401 forces the login screen even on a silent refresh. Other errors are shown
                // only when not silent, and any failure marks the connection OFFLINE.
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

    /**
     * Lighter reload used by the poll and after actions. It reloads the session catalog without
     * recent history, but not status, models or dictation settings. It ignores the server's last
     * session and the saved session, and its failures mark the connection POLLING rather than
     * OFFLINE.
     */
    suspend fun refreshConversation(silent: Boolean = true) {
        refreshMutex.withLock {
            val startingWorkspaceId = _state.value.selectedWorkspaceId
            try {
                val sessions = loadSessionCatalog(includeRecentHistory = false, workspaceId = startingWorkspaceId)
                // Selection order: pending continuation, current selection, first open
                // session of the workspace, then any open session.
                val pendingSessionId = pendingContinuationSessionId
                // The pending continuation counts only once the catalog lists it unarchived; until
                // then the current selection is kept.
                val expectedReconnectedSessionId = pendingSessionId?.takeIf { id ->
                    sessions.any { it.id == id && !it.archived }
                }
                val selectedSessionId = _state.value.selectedSessionId
                val activeSessionId = when {
                    deliberatelyEmptyWorkspaceId == startingWorkspaceId -> null
                    expectedReconnectedSessionId != null -> expectedReconnectedSessionId
                    selectedSessionId != null && sessions.any {
                        it.id == selectedSessionId && (!it.archived || selectedSessionId == explicitlyOpenedArchivedSessionId)
                    } -> selectedSessionId
                    else -> sessions.firstOrNull {
                        it.workspaceId == startingWorkspaceId &&
                            !it.archived &&
                            it.systemRole != "agent-x"
                    }?.id ?: sessions.firstOrNull {
                        !it.archived &&
                            it.systemRole != "agent-x"
                    }?.id
                }
                val nextSessionId = visibleSelection(activeSessionId, sessions)
                if (nextSessionId == pendingContinuationSessionId) {
                    pendingContinuationSessionId = null
                }
                // Compared with the state as it is now. When the selection moves, messages and
                // cursor are cleared as in refreshAll.
                val sessionChanged = nextSessionId != _state.value.selectedSessionId
                _state.value = _state.value.copy(
                    selectedSessionId = nextSessionId,
                    sessions = sessions,
                    messages = if (sessionChanged) emptyList() else _state.value.messages,
                    nextMessageCursor = if (sessionChanged) null else _state.value.nextMessageCursor,
                    connection = ConnectionState.LIVE,
                )
                refreshConversationLocked()
                dispatchQueue()
            } catch (error: ApiException) {
                if (error.status == 401) {
                    requireLogin()
                } else if (!silent) {
                    showError(error)
                }
                _state.value = _state.value.copy(connection = ConnectionState.POLLING)
            } catch (error: Exception) {
                if (!silent) {
                    showError(error)
                }
                _state.value = _state.value.copy(connection = ConnectionState.POLLING)
            }
        }
    }

    /**
     * Reloads everything shown for the selected session and must run with refreshMutex held. With
     * no selection, or with the Agent-X system session, only the dashboard is shown, and the
     * previous dashboard is kept when its request fails. Otherwise the newest page is merged into
     * the shown messages, then dashboard, jobs, agents, questions and server queue load in
     * parallel. selectSession changes the selection without taking the mutex, so the selection is
     * checked again after each network step, and results for a session no longer selected are
     * dropped.
     */
    private suspend fun refreshConversationLocked() {
        val sessionId = _state.value.selectedSessionId
        // Without a selected session only the Agent-X dashboard is shown.
        if (sessionId == null) {
            val dashboard = runCatching { api.agentXDashboard().let { parse { ConsoleJson.agentXDashboard(it) } } }
                .getOrElse { _state.value.agentXDashboard }
            _state.value = _state.value.copy(
                messages = emptyList(),
                jobs = emptyList(),
                agents = emptyList(),
                questions = emptyList(),
                agentXDashboard = visibleAgentXDashboard(dashboard)
            )
            return
        }
        val selectedSession = _state.value.sessions.firstOrNull { it.id == sessionId }
        // The Agent-X system session has no conversation of its own, only the dashboard.
        if (selectedSession?.systemRole == "agent-x") {
            val dashboard = runCatching { api.agentXDashboard().let { parse { ConsoleJson.agentXDashboard(it) } } }
                .getOrElse { _state.value.agentXDashboard }
            _state.value = _state.value.copy(
                messages = emptyList(),
                jobs = emptyList(),
                agents = emptyList(),
                questions = emptyList(),
                agentXDashboard = visibleAgentXDashboard(dashboard),
                nextMessageCursor = null
            )
            return
        }
        val previousMessages = _state.value.messages
        val page = api.messages(sessionId, limit = INITIAL_MESSAGE_LIMIT)
        val parsedMessages = parse { parseMessagePage(page) }
        val messages = parse { mergeMessages(previousMessages, parsedMessages) }
        // An already known cursor wins over the one from the freshly loaded page.
        val nextCursor = _state.value.nextMessageCursor ?: page.optString("nextCursor").takeIf { it.isNotBlank() }
        // The cache is updated even when the selection moved during the call, so coming back to
        // this session shows the fresh page at once.
        messageCache[sessionId] = messages
        messageCursorCache[sessionId] = nextCursor
        trimConversationCache()
        if (_state.value.selectedSessionId != sessionId) {
            return
        }
        _state.value = _state.value.copy(
            messages = messages,
            nextMessageCursor = nextCursor
        )
        // The five loads run concurrently in one coroutineScope. If one throws, the others are
        // cancelled and the error reaches the caller's catch. Results come back as a list of Any
        // and are cast by position below, so the order here must match the indexes there.
        val results = coroutineScope {
            val dashboard = async { loadAgentXDashboard() }
            val jobs = async { loadJobs(sessionId) }
            val agents = async { loadAgents(sessionId) }
            val questions = async { loadQuestions(sessionId) }
            val queue = async { queuedMessages(sessionId) }
            listOf(dashboard.await(), jobs.await(), agents.await(), questions.await(), queue.await())
        }
        if (_state.value.selectedSessionId != sessionId) {
            return
        }
        // The dashboard may be null and is cast leniently; the other casts are unchecked and rely
        // on each loader's return type.
        val dashboard = results[0] as? AgentXDashboard
        val jobs = results[1] as List<ConsoleJob>
        val agents = results[2] as List<AgentActivity>
        val questions = results[3] as List<PendingQuestion>
        val remoteQueue = results[4] as List<QueuedMessage>
        // Local entries are kept; remote entries are replaced by the server's queue.
        val localQueue = _state.value.messageQueue.filterNot { it.remote }
        _state.value = _state.value.copy(
            jobs = jobs,
            agents = agents,
            questions = questions,
            agentXDashboard = visibleAgentXDashboard(dashboard),
            messageQueue = localQueue + remoteQueue
        )
    }

    private fun parseMessagePage(json: JSONObject): List<ChatMessage> {
        return ConsoleJson.messages(json)
    }

    private fun mergeMessages(existing: List<ChatMessage>, latest: List<ChatMessage>): List<ChatMessage> {
        return mergeConversationMessages(existing, latest)
    }

    /**
     * With access-ordered maps the first key is the session least recently read or written. For
     * example, 13 cached conversations lose exactly that one entry, along with its cursor.
     */
    private fun trimConversationCache() {
        // Keep at most 12 cached conversations, dropping the oldest entries first.
        while (messageCache.size > 12) {
            val oldest = messageCache.keys.firstOrNull() ?: break
            messageCache.remove(oldest)
            messageCursorCache.remove(oldest)
        }
    }

    /**
     * Picks the visible session that stands for a logical session. That is the one named by
     * logicalRepresentativeSessionId when it is listed, not archived and not hidden; otherwise it
     * is the first visible sibling sharing logicalSessionId, by the comparator order. A null input
     * gives null, and any other input gives a session.
     */
    private fun logicalRepresentative(
        session: ConsoleSession?,
        sessions: List<ConsoleSession> = _state.value.sessions
    ): ConsoleSession? {
        if (session == null) return null
        sessions
            .firstOrNull { it.id == session.logicalRepresentativeSessionId && !it.archived && !it.liveListHidden }
            ?.let { return it }
        // Picks the visible sibling that is busy, ties broken by updatedAt; with
        // no visible sibling the hidden session is returned as is.
        return sessions
            .filter { !it.archived && !it.liveListHidden && it.logicalSessionId == session.logicalSessionId }
            .sortedWith(UpdatedAtDescendingComparator(BusyDescendingComparator()))
            .firstOrNull() ?: session
    }

    /**
     * Maps a selection to a visible session. Ids not in the list, including null, come back
     * unchanged. Visible sessions and the explicitly opened one keep their id, and a hidden one is
     * replaced by its representative. Example: hidden s2, whose representative id s3 is listed and
     * visible, yields s3.
     */
    private fun visibleSelection(
        sessionId: String?,
        sessions: List<ConsoleSession>
    ): String? {
        val selected = sessions.firstOrNull { it.id == sessionId } ?: return sessionId
        if (!selected.liveListHidden || explicitlyOpenedArchivedSessionId == selected.id) return selected.id
        return logicalRepresentative(selected, sessions)?.id
    }

    /**
     * Reloads the conversation only if selectedId is still selected once the mutex is free, so a
     * quick second tap does not load the first session. A 401 calls requireLogin; unlike the
     * silent refreshes, every other error is shown.
     */
    private suspend fun refreshSelectedSession(selectedId: String?) {
        refreshMutex.withLock {
            try {
                if (_state.value.selectedSessionId == selectedId) refreshConversationLocked()
            } catch (error: ApiException) {
                if (error.status == 401) requireLogin() else showError(error)
                _state.value = _state.value.copy(connection = ConnectionState.POLLING)
            } catch (error: Exception) {
                showError(error)
                _state.value = _state.value.copy(connection = ConnectionState.POLLING)
            }
        }
    }

    /**
     * Keeps only sessions whose provider equals the filter exactly. A session without a provider
     * is therefore dropped, unlike models, where a missing provider counts as codex.
     */
    internal fun List<ConsoleSession>.filterProvider(): List<ConsoleSession> {
        val providerFilter = providerFilter ?: return this
        return filter { it.provider == providerFilter }
    }

    fun setSessionHistoryFilter(filter: String) {
        // Unknown filter names fall back to active.
        val next = if (filter in setOf("active", "archived", "all")) filter else "active"
        if (_state.value.sessionHistoryFilter == next) return
        // Rows and cursor are cleared so the reload does not page the new filter with the old
        // cursor.
        _state.value = _state.value.copy(sessionHistoryFilter = next, sessionHistory = emptyList(), sessionHistoryCursor = null)
        loadWorkspaceSessionHistory(reset = true)
    }

    /**
     * Loads workspace session history in pages of 100. A reset, or a workspace other than the
     * loaded one, starts from an empty list with no cursor. Otherwise the stored cursor continues
     * the paging, and a null cursor after a load means the last page was reached. Pages are
     * appended and deduplicated by id. A failure keeps the rows already loaded and reports the
     * error.
     */
    fun loadWorkspaceSessionHistory(reset: Boolean = false) = viewModelScope.launch {
        sessionHistoryMutex.withLock {
            val workspaceId = _state.value.selectedWorkspaceId ?: return@withLock
            val loadedForWorkspace = _state.value.sessionHistoryWorkspaceId == workspaceId
            val cursor = if (reset || !loadedForWorkspace) null else _state.value.sessionHistoryCursor
            // Nothing more to page through for this workspace.
            if (!reset && loadedForWorkspace && cursor == null) return@withLock
            _state.value = _state.value.copy(
                sessionHistory = if (reset || !loadedForWorkspace) emptyList() else _state.value.sessionHistory,
                sessionHistoryWorkspaceId = workspaceId,
                sessionHistoryCursor = cursor,
                sessionHistoryLoading = true
            )
            try {
                // The filter maps to the archived parameter: archived sends true, all sends all,
                // and active sends false.
                val page = api.sessions(
                    workspaceId,
                    archived = when (_state.value.sessionHistoryFilter) {
                        "archived" -> "true"
                        "all" -> "all"
                        else -> "false"
                    },
                    cursor = cursor,
                    limit = 100
                )
                val sessions = parse { ConsoleJson.sessions(page) }.filterProvider()
                val cumulative = (if (reset || !loadedForWorkspace) emptyList() else _state.value.sessionHistory) + sessions
                val nextCursor = page.optString("nextCursor").ifBlank { null }
                _state.value = _state.value.copy(
                    sessionHistory = cumulative.distinctBy { it.id },
                    sessionHistoryWorkspaceId = workspaceId,
                    sessionHistoryCursor = nextCursor,
                    sessionHistoryLoading = false
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(sessionHistoryLoading = false, error = e.friendly())
            }
        }
    }

    /**
     * Choosing a workspace drops the continuation, empty-workspace and opened-archived markers
     * along with every session-scoped part of the state, then refreshAll picks a session. With no
     * current selection, refreshAll starts from the session saved for this workspace.
     */
    fun selectWorkspace(id: String) = viewModelScope.launch {
        pendingContinuationSessionId = null
        deliberatelyEmptyWorkspaceId = null
        explicitlyOpenedArchivedSessionId = null
        preferences.edit().putString("workspace", id).apply()
        _state.value = _state.value.copy(
            selectedWorkspaceId = id,
            sessionHistory = emptyList(),
            sessionHistoryWorkspaceId = null,
            sessionHistoryCursor = null,
            selectedSessionId = null,
            messages = emptyList(),
            questions = emptyList(),
            jobs = emptyList()
        )
        refreshAll(silent = false)
    }

    /**
     * Switches the conversation. The outgoing session's messages and cursor are cached first, so
     * switching back shows them at once. An archived session is restored on the server first; a
     * failed restore shows the error and leaves the selection as it was. The workspace becomes the
     * session's own, and the choice is saved before refreshSelectedSession reloads it.
     */
    fun selectSession(id: String): Job = viewModelScope.launch {
        pendingContinuationSessionId = null
        _state.value.selectedSessionId?.let {
            messageCache[it] = _state.value.messages
            messageCursorCache[it] = _state.value.nextMessageCursor
        }
        val selected = _state.value.sessions.firstOrNull { it.id == id }
        if (selected?.archived == true) {
            // Une session archivée est restaurée côté serveur, puis seul son
            // booléen est remplacé localement, sans recharger toute la liste.
            _state.value = _state.value.copy(
                notice = "Réouverture de « ${selected.title} »…"
            )
            try {
                api.sessionAction(id, "restore")
            } catch (error: Exception) {
                showError(error)
                return@launch
            }
            _state.value = _state.value.copy(
                sessions = _state.value.sessions.map {
                    if (it.id == id) it.copy(archived = false) else it
                },
                notice = "Session rouverte. Tu peux continuer dans le même historique."
            )
        }
        val shouldExposeSession = selected?.liveListHidden == true
        val workspace = selected?.workspaceId ?: _state.value.selectedWorkspaceId
        deliberatelyEmptyWorkspaceId = null
        // Une session masquée de la liste principale est retenue comme ouverte
        // explicitement.
        explicitlyOpenedArchivedSessionId = if (shouldExposeSession) id else null
        preferences.edit().putString("workspace", workspace).putString("session:$workspace", id).apply()
        // A session that was never cached starts with an empty list and no cursor until the reload
        // ends.
        val cached = messageCache[id].orEmpty()
        val cachedCursor = messageCursorCache[id]
        _state.value = _state.value.copy(
            selectedWorkspaceId = workspace, selectedSessionId = id,
            messages = cached, jobs = emptyList(), agents = emptyList(), questions = emptyList(),
            nextMessageCursor = cachedCursor
        )
        // L'historique en cache et son curseur restent affichés pendant le
        // rechargement de la session.
        refreshSelectedSession(id)
    }

    /**
     * Prepends one older page using the stored cursor; without a cursor there is nothing older.
     * loadingOlder is set before the coroutine starts, so a second call returns at once until this
     * one ends. Older messages whose ids are already shown are dropped. The page's cursor replaces
     * the stored one, and a blank cursor ends paging. If the selection moved meanwhile, the page
     * is discarded.
     */
    fun loadOlder() {
        val sessionId = _state.value.selectedSessionId ?: return
        val cursor = _state.value.nextMessageCursor ?: return
        if (_state.value.loadingOlder) return
        _state.value = _state.value.copy(loadingOlder = true)
        viewModelScope.launch {
            // Le mutex de rafraîchissement rend cette mise à jour exclusive :
            // la déduplication se fait sur l'état le plus récent.
            refreshMutex.withLock {
            try {
                val json = api.messages(sessionId, cursor, OLDER_MESSAGE_LIMIT)
                val older = parse { ConsoleJson.messages(json) }
                if (_state.value.selectedSessionId != sessionId) {
                    _state.value = _state.value.copy(loadingOlder = false)
                    return@withLock
                }
                val existing = _state.value.messages
                val knownIds = existing.map { it.id }.toSet()
                val merged = older.filterNot { it.id in knownIds } + existing
                val nextCursor = json.optString("nextCursor").takeIf { it.isNotBlank() }
                _state.value = _state.value.copy(
                    messages = merged,
                    nextMessageCursor = nextCursor,
                    loadingOlder = false
                )
            } catch (error: Exception) {
                _state.value = _state.value.copy(error = error.friendly(), loadingOlder = false)
            }
            }
        }
    }

    /**
     * Creates a session in the selected workspace; nothing happens without one. The provider
     * filter overrides the provider argument. A non-blank initial message is sent straight to the
     * new session with a fresh request id, not through the local queue. The catalog is then
     * reloaded and the session selected, and onCreated runs only when every step succeeded.
     */
    fun createSession(title: String, permissionMode: String, model: String?, effort: String?, initialMessage: String, provider: String?, claudeModel: String?, claudeEffort: String?, onCreated: (() -> Unit)? = null) {
        val workspaceId = _state.value.selectedWorkspaceId ?: return
        viewModelScope.launch {
            try {
                val effectiveProvider = providerFilter ?: provider
                val created = api.createSession(workspaceId, title.trim(), permissionMode, model, effort, effectiveProvider, claudeModel, claudeEffort)
                // The response may wrap the session under a session key or be the session itself.
                // A null result skips the initial message and the selection.
                val createdSession = ConsoleJson.session(created.optJSONObject("session") ?: created)
                if (createdSession != null && initialMessage.isNotBlank()) {
                    api.sendMessage(
                        sessionId = createdSession.id,
                        text = initialMessage.trim(),
                        attachments = emptyList(),
                        clientRequestId = ConsoleApi.requestId()
                    )
                }
                refreshAll(silent = false)
                createdSession?.id?.let { selectSession(it) }
                if (initialMessage.isNotBlank()) _state.value = _state.value.copy(notice = "Session lancée; son titre sera tiré de ta demande.")
                onCreated?.invoke()
            } catch (e: Exception) { showError(e) }
        }
    }

    fun openInFlowBoard(): kotlinx.coroutines.Job = viewModelScope.launch {
        _state.value = _state.value.copy(inFlowBoardMode = true)
        refreshInFlowBoard(refreshRemote = false)
    }

    fun closeInFlowBoard() { _state.value = _state.value.copy(inFlowBoardMode = false) }

    /**
     * Reloads the in-flow dashboard and the Claude status, keeping each previous value when its
     * request fails. It then starts a separate load of remote sessions, which this job does not
     * wait for.
     */
    fun refreshInFlowBoard(refreshRemote: Boolean = false): kotlinx.coroutines.Job = viewModelScope.launch {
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
        _state.value = _state.value.copy(inFlowDashboard = dashboard, inFlowClaudeStatus = claudeStatus)
        loadInFlowRemoteSessions(refreshRemote)
    }

    fun loadInFlowRemoteSessions(refresh: Boolean) = viewModelScope.launch {
        // The loading flag is cleared after the call whether or not it succeeded, since a failure
        // falls back to the current list.
        _state.value = _state.value.copy(inFlowRemoteLoading = true)
        // On failure the previously loaded list is kept.
        val conversations = try {
            val response = api.inFlowRemoteSessions(refresh)
            parse { ConsoleJson.remoteConversations(response) }
        } catch (error: Exception) {
            _state.value.inFlowRemoteSessions
        }
        _state.value = _state.value.copy(
            inFlowRemoteSessions = conversations,
            inFlowRemoteLoading = false,
        )
    }

    /**
     * Attaches a server-side conversation, reloads the catalog and selects the returned session.
     * The notice is set even when the response holds no session.
     */
    fun attachInFlowRemoteSession(conversation: RemoteConversation) = viewModelScope.launch {
        try {
            val response = api.attachInFlowRemoteSession(conversation.sessionId)
            val session = ConsoleJson.session(response.optJSONObject("session") ?: response)
            refreshAll(silent = false)
            session?.id?.let { selectSession(it) }
            _state.value = _state.value.copy(
                notice = "Conversation du serveur reprise · ${conversation.workspacePath}",
            )
        } catch (error: Exception) {
            showError(error)
        }
    }

    fun archiveSession(session: ConsoleSession) = viewModelScope.launch {
        ArchiveSessionTask(session, this@ConsoleViewModel).run()
    }

    /**
     * Optimistic bulk archive: matching sessions are marked archived and their cards removed
     * before the server call. A quiet refreshAll afterwards, on success or failure, brings the
     * view back in line with the server. Nothing happens without a dashboard or with a zero count.
     */
    fun archiveCompleted() = viewModelScope.launch {
        val dashboard = _state.value.agentXDashboard ?: return@launch
        val archivableCount = dashboard.archivableCount
        if (archivableCount <= 0) return@launch
        val archivableIds = dashboard.archivableSessionIds.toSet()
        _state.value = _state.value.copy(
            sessions = _state.value.sessions.map { session ->
                if (session.id in archivableIds) session.copy(archived = true) else session
            },
            agentXDashboard = dashboard.copy(
                cards = dashboard.cards.filterNot { it.sessionId in archivableIds },
                archivableCount = 0,
                archivableSessionIds = emptyList(),
            ),
            notice = "$archivableCount travail(s) retiré(s) de l’écran. Archivage VPS en arrière-plan.",
        )
        try {
            api.archiveCompleted()
            refreshAll(silent = true)
        } catch (error: Exception) {
            showError(error)
            refreshAll(silent = true)
        }
    }

    fun renameSession(session: ConsoleSession, title: String) = viewModelScope.launch {
        // Blank titles are ignored and others are sent trimmed; on success the catalog is reloaded
        // before the notice is shown.
        if (title.isBlank()) return@launch
        runCatching { api.patchSession(session.id, JSONObject().put("title", title.trim())) }
            .onSuccess {
                refreshAll(silent = false)
                _state.value = _state.value.copy(notice = "Titre du travail mis à jour.")
            }
            .onFailure(::showError)
    }

    /**
     * Every draft passes through here and is capped at 80 000 characters. Both selection ends are
     * clamped to the capped length separately, and the end defaults to the start, which gives a
     * plain cursor.
     */
    fun setDraft(
        value: String,
        selectionStart: Int = value.length,
        selectionEnd: Int = selectionStart,
    ) {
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
            notice = "Texte effacé.",
        )
    }

    /**
     * Captures the draft and selection before dictation starts; the dictation calls then insert
     * into or restore this snapshot rather than the live draft.
     */
    fun dictationDraftSnapshot(): DictationDraftSnapshot {
        val current = _state.value
        return DictationDraftSnapshot(
            text = current.draft,
            start = current.draftSelectionStart,
            end = current.draftSelectionEnd,
        )
    }

    /**
     * Local only: nothing is sent to the server, unlike saveDictationSettings.
     */
    fun setDictationSettings(settings: DictationSettings) {
        _state.value = _state.value.copy(
            dictationSettings = settings,
        )
    }

    /**
     * Optimistic save: the new settings show at once, and the previous ones come back with an
     * error if the server call fails.
     */
    fun saveDictationSettings(settings: DictationSettings): Job = viewModelScope.launch {
        val previous = _state.value.dictationSettings
        _state.value = _state.value.copy(
            dictationSettings = settings,
            notice = "Réglages de dictée enregistrés."
        )
        runCatching {
            api.saveDictationSettings(settings.toJson())
        }.onFailure { error ->
            _state.value = _state.value.copy(
                dictationSettings = previous,
                error = "Les réglages de dictée n’ont pas pu être enregistrés."
            )
        }
    }

    /**
     * A null level keeps the previous one; any other level is clamped to 0..1.
     */
    fun setDictationStatus(status: String, level: Float? = null) {
        _state.value = _state.value.copy(
            dictationStatus = status,
            dictationLevel = level?.coerceIn(0f, 1f) ?: _state.value.dictationLevel
        )
    }

    /**
     * Ignored outside recording, so a late timer tick cannot set seconds after dictation has
     * ended; negative values become 0.
     */
    fun setDictationElapsed(seconds: Int) {
        if (_state.value.dictationPhase != DictationPhase.RECORDING) return
        _state.value = _state.value.copy(dictationSeconds = seconds.coerceAtLeast(0))
    }

    /**
     * Each partial transcript is inserted into the same original snapshot, not into the current
     * draft. A newer partial therefore replaces the previous one instead of adding to it. The
     * selection collapses to the cursor after the inserted words.
     */
    fun updateProfessionalDictation(snapshot: DictationDraftSnapshot, transcript: String, seconds: Int = 0, status: String? = null) {
        val updated = insertDictationText(snapshot, transcript)
        _state.value = _state.value.copy(
            draft = updated.first,
            draftSelectionStart = updated.second,
            draftSelectionEnd = updated.second,
            dictationPhase = DictationPhase.RECORDING,
            dictationSeconds = seconds.coerceAtLeast(0),
            liveDictation = true,
            dictationStatus = status ?: _state.value.dictationStatus,
            error = null
        )
    }

    /**
     * The final transcript is inserted the same way, and every dictation field is reset.
     */
    fun finishProfessionalDictation(snapshot: DictationDraftSnapshot, transcript: String, notice: String) {
        val updated = insertDictationText(snapshot, transcript)
        _state.value = _state.value.copy(
            draft = updated.first,
            draftSelectionStart = updated.second,
            draftSelectionEnd = updated.second,
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            liveDictation = false,
            dictationStatus = "",
            dictationLevel = 0f,
            notice = notice
        )
    }

    /**
     * Restores the snapshot's text and selection as captured, discarding any partial transcript
     * already shown.
     */
    fun cancelProfessionalDictation(snapshot: DictationDraftSnapshot) {
        _state.value = _state.value.copy(
            draft = snapshot.text,
            draftSelectionStart = snapshot.start,
            draftSelectionEnd = snapshot.end,
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            liveDictation = false,
            dictationStatus = "",
            dictationLevel = 0f,
            notice = "Dictée annulée; le texte en préparation a été restauré sans envoi."
        )
    }

    /**
     * Only a listed, unarchived session can be the composer target; anything else clears it.
     */
    fun setComposerTarget(sessionId: String?) {
        val safe = sessionId?.takeIf { id -> _state.value.sessions.any { it.id == id && !it.archived } }
        _state.value = _state.value.copy(composerTargetSessionId = safe)
    }

    fun setDictationMode(mode: DictationMode) {
        // Le mode ne change pas pendant qu’une capture est en cours.
        if (_state.value.dictationPhase != DictationPhase.IDLE) return
        _state.value = _state.value.copy(dictationMode = mode)
    }

    /**
     * Adds text and files shared from another app. A new file is kept only if its uri is not
     * already attached and it fits its own limit, 10 MiB for images and 25 MiB otherwise. It must
     * also fit the room left of the 40 MiB total, taken in arrival order, and then only as many
     * files as there are free slots up to 8 remain. Example: with 30 MiB attached, 10 MiB is left,
     * so an 8 MiB PDF is kept and a following 5 MiB image is not.
     */
    fun receiveSharedContent(text: String, attachments: List<LocalAttachment>, rejectedCount: Int = 0) {
        val current = _state.value
        val existingUris = current.attachments.map { it.uri }.toSet()
        val currentBytes = current.attachments.sumOf { it.size.coerceAtLeast(0L) }
        var remainingBytes = (MaximumTotalAttachmentBytes - currentBytes).coerceAtLeast(0L)
        val safeNew = attachments
            .filter { it.uri !in existingUris }
            .filter { attachment ->
                val size = attachment.size.coerceAtLeast(0L)
                val maximum = if (attachment.mime.startsWith("image/")) MaximumImageAttachmentBytes else MaximumAttachmentBytes
                val fits = size <= maximum && size <= remainingBytes
                if (fits) remainingBytes -= size
                fits
            }
            .take((MaximumAttachments - current.attachments.size).coerceAtLeast(0))
        // Every incoming item that was not kept goes to deleteOwnedSharedAttachments, which
        // removes only copies inside the app's shared-input folder.
        val rejected = attachments.filter { item -> safeNew.none { it.uri == item.uri } }
        deleteOwnedSharedAttachments(rejected)
        val cleanText = text.trim()
        // With no text and no kept file, only an error is shown and the draft stays as it was.
        if (cleanText.isBlank() && safeNew.isEmpty()) {
            _state.value = current.copy(
                error = if (rejectedCount > 0) "Ce partage dépasse la taille autorisée ou n’est plus accessible." else "Le partage reçu ne contient ni texte ni fichier lisible."
            )
            return
        }
        // Clearing the target and raising sharePickerOpen makes the user pick a
        // session before anything is sent.
        _state.value = current.copy(
            draft = appendDictationText(current.draft, cleanText),
            attachments = current.attachments + safeNew,
            composerTargetSessionId = null,
            sharePickerOpen = true,
            error = null,
            notice = if (rejectedCount > 0) {
                "Partage reçu; $rejectedCount fichier(s) trop volumineux ou inaccessible(s) ont été écartés."
            } else if (safeNew.isNotEmpty() && cleanText.isNotBlank()) {
                "Lien ou texte et ${safeNew.size} fichier(s) prêts à être partagés."
            } else if (safeNew.isNotEmpty()) {
                "${safeNew.size} fichier(s) prêts à être partagés."
            } else {
                "Lien ou texte prêt à être partagé."
            }
        )
    }

    /**
     * An unknown or archived session is ignored, and the picker stays open.
     */
    fun chooseShareTarget(sessionId: String) {
        val current = _state.value
        if (current.sessions.isEmpty()) return
        if (current.sessions.none { it.id == sessionId && !it.archived }) return
        _state.value = _state.value.copy(sharePickerOpen = false, composerTargetSessionId = sessionId)
    }

    /**
     * Closing the picker keeps the draft and attachments, with no target chosen.
     */
    fun dismissSharePicker() {
        _state.value = _state.value.copy(
            sharePickerOpen = false,
            notice = "Partage conservé dans le brouillon; rien n’a été envoyé."
        )
    }
    fun setDictationRecording(seconds: Int = 0) {
        // liveDictation stays false until the first transcript arrives.
        _state.value = _state.value.copy(dictationPhase = DictationPhase.RECORDING, dictationSeconds = seconds.coerceAtLeast(0), liveDictation = false, error = null)
    }

    /**
     * Rebuilt from baseDraft on every partial result, so each transcript replaces the previous one
     * instead of piling up.
     */
    fun updateLiveDictation(baseDraft: String, transcript: String, seconds: Int = 0) {
        _state.value = _state.value.copy(
            draft = appendDictationText(baseDraft, transcript),
            dictationPhase = DictationPhase.RECORDING,
            dictationSeconds = seconds.coerceAtLeast(0),
            liveDictation = true,
            error = null,
            notice = null
        )
    }

    /**
     * Uses the same filters as receiveSharedContent: new uris only, a per-file limit of 10 MiB for
     * images or 25 MiB otherwise, the room left of 40 MiB taken in order, then the free slots up
     * to 8. Unlike receiveSharedContent, it does not delete rejected files. The notice reports
     * that no file was added, that a screenshot was accepted, or the count.
     */
    fun addAttachments(values: List<LocalAttachment>) { val current = _state.value.attachments; val knownUris = current.map { it.uri }.toSet(); val usedBytes = current.sumOf { it.size.coerceAtLeast(0) }; var remainingBytes = (MaximumTotalAttachmentBytes - usedBytes).coerceAtLeast(0); val accepted = values.filter { it.uri !in knownUris }.filter { attachment -> val size = attachment.size.coerceAtLeast(0); val limit = if (attachment.mime.startsWith("image/")) MaximumImageAttachmentBytes else MaximumAttachmentBytes; val fits = size <= limit && size <= remainingBytes; if (fits) remainingBytes -= size; fits }.take(MaximumAttachments - current.size); _state.value = _state.value.copy(attachments = current + accepted, notice = when { accepted.isEmpty() -> "Aucun fichier compatible n’a été ajouté."; accepted.any { it.screenshot } -> "Capture d’écran jointe au prochain message."; else -> "${accepted.size} fichier(s) joint(s)." }) }

    /**
     * Removes every attachment with this uri and deletes the matching files the app owns.
     */
    fun removeAttachment(uri: Uri) { val removed = _state.value.attachments.filter { it.uri == uri }; _state.value = _state.value.copy(attachments = _state.value.attachments.filter { it.uri != uri }); deleteOwnedSharedAttachments(removed) }

    /**
     * The final live result is appended to the draft as it was before dictation started.
     */
    fun finishLiveDictation(baseDraft: String, transcript: String) {
        val clean = transcript.trim()
        _state.value = _state.value.copy(
            draft = appendDictationText(baseDraft, clean),
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            liveDictation = false,
            notice = if (clean.isBlank()) {
                "Aucune parole reconnue."
            } else {
                "Texte prêt dans la zone d’écriture · rien n’est envoyé avant ton appui sur Envoyer."
            }
        )
    }

    /**
     * Restores the draft as it was before dictation, capped like any draft.
     */
    fun cancelLiveDictation(baseDraft: String) {
        _state.value = _state.value.copy(
            draft = baseDraft.take(80_000),
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            liveDictation = false,
            notice = "Dictée annulée."
        )
    }

    /**
     * Keeps in the draft whatever was transcribed before the failure, and shows the error.
     */
    fun failLiveDictation(baseDraft: String, transcript: String, message: String) {
        _state.value = _state.value.copy(
            draft = appendDictationText(baseDraft, transcript.trim()),
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            liveDictation = false,
            error = message
        )
    }

    fun setDictationTranscribing() {
        _state.value = _state.value.copy(
            dictationPhase = DictationPhase.TRANSCRIBING,
            dictationSeconds = 0,
            liveDictation = false,
            error = null
        )
    }

    /**
     * Unlike the live variants, this appends to the current draft, since no partial text was
     * written into it.
     */
    fun finishDictation(transcript: String) {
        val clean = transcript.trim()
        _state.value = _state.value.copy(
            draft = appendDictationText(_state.value.draft, clean),
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            liveDictation = false,
            notice = if (clean.isBlank()) {
                "Aucune parole reconnue."
            } else {
                "Texte prêt dans la zone d’écriture · rien n’est envoyé avant ton appui sur Envoyer."
            }
        )
    }

    /**
     * Ends a voice message that the server handled. The dictation fields and the composer target
     * are cleared right away. If the response names a session, a quiet refreshAll runs, and that
     * session is selected unless a composer target was set.
     */
    fun finishDirectVoice(root: JSONObject) {
        val session: ConsoleSession? = ConsoleJson.session(root.optJSONObject("session") ?: JSONObject())
        val currentState = _state.value
        val hadComposerTarget = currentState.composerTargetSessionId != null
        _state.value = currentState.copy(
            composerTargetSessionId = null,
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            liveDictation = false,
            notice = if (root.optBoolean("queued")) {
                "Vocal reçu par le VPS et placé dans la file."
            } else {
                "Vocal reçu par le VPS : transcription invisible et travail lancé."
            }
        )
        val sessionId = session?.id ?: return
        deliberatelyEmptyWorkspaceId = null
        viewModelScope.launch {
            refreshAll(silent = true)
            // A voice message aimed at another session keeps the current selection.
            if (!hadComposerTarget) {
                selectSession(sessionId)
            }
        }
    }

    fun failDictation(message: String) {
        _state.value = _state.value.copy(
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            liveDictation = false,
            error = message
        )
    }

    fun cancelDictation() {
        _state.value = _state.value.copy(
            dictationPhase = DictationPhase.IDLE,
            dictationSeconds = 0,
            liveDictation = false,
            notice = "Vocal annulé : rien n’a été envoyé."
        )
    }

    fun setVoiceConversation(
        active: Boolean,
        status: String = "",
        provider: String = "openai"
    ) {
        // Turning the conversation off clears its status and provider; mute is reset in both
        // directions.
        _state.value = _state.value.copy(
            voiceConversationActive = active,
            voiceConversationMuted = false,
            voiceConversationStatus = if (active) status else "",
            voiceConversationProvider = if (active) provider else null
        )
    }

    fun setVoiceConversationMuted(muted: Boolean) {
        // Mute and status changes are ignored while no conversation is active.
        if (!_state.value.voiceConversationActive) return
        _state.value = _state.value.copy(voiceConversationMuted = muted)
    }

    fun setVoiceConversationStatus(status: String) {
        if (!_state.value.voiceConversationActive) return
        _state.value = _state.value.copy(voiceConversationStatus = status)
    }

    /**
     * Turns the draft and attachments into a send. Without a target session, a new session is
     * launched with the message. For the Agent-X session, the server proposes workspaces first. A
     * plain text reply to a job waiting for input, with no other model, effort or permission mode,
     * steers that job at once. Everything else goes into the local queue under the target's
     * logical representative. An empty draft without attachments, or a target missing from the
     * list, does nothing.
     */
    fun enqueueCurrentMessage(
        model: String?,
        effort: String?,
        temporaryEffort: Boolean,
        permissionMode: String?,
        targetSessionId: String? = null
    ) {
        val snapshot = _state.value
        val text = snapshot.draft.trim()
        if (text.isBlank() && snapshot.attachments.isEmpty()) return
        val targetId = targetSessionId ?: snapshot.selectedSessionId
        if (targetId == null) {
            launchSessionFromCurrentMessage(snapshot, text, model, effort, permissionMode)
            return
        }
        val target = snapshot.sessions.firstOrNull { it.id == targetId } ?: return
        if (target.systemRole == "agent-x") {
            // Agent X first asks the server which workspaces the request belongs to.
            pendingAgentXLaunch = PendingAgentXLaunch(
                sessionId = targetId,
                text = text,
                attachments = snapshot.attachments,
                model = model,
                effort = effort,
                permissionMode = permissionMode
            )
            _state.value = snapshot.copy(
                sending = true,
                notice = "Analyse du dossier de travail…"
            )
            viewModelScope.launch {
                try {
                    val proposals = api.agentXWorkspaceProposals(text)
                    val proposal = parse { ConsoleJson.workspaceProposalPlan(proposals) }
                    // A direct plan with exactly one workspace launches at once. Otherwise the
                    // plan is shown, and confirmWorkspaceProposal or dismissWorkspaceProposal
                    // finishes the launch.
                    if (proposal.direct && proposal.selectedWorkspaceIds.size == 1) {
                        launchAgentXInWorkspaces(proposal.selectedWorkspaceIds)
                    } else {
                        _state.value = _state.value.copy(
                            sending = false,
                            workspaceProposalPlan = proposal
                        )
                    }
                } catch (error: Exception) {
                    pendingAgentXLaunch = null
                    _state.value = _state.value.copy(sending = false)
                    showError(error)
                }
            }
            return
        }
        // Messages to a hidden sibling go to the visible representative of the same logical
        // session.
        val representative = logicalRepresentative(target, snapshot.sessions)
            ?: target
        val representativeDisplayed = representative.id == snapshot.selectedSessionId
        val representativeCard = snapshot.agentXDashboard
            ?.cards
            ?.firstOrNull { it.sessionId == representative.id }
        // The waiting job comes from the shown session's active job, or from the dashboard card
        // when that session is not shown.
        val waitingJobId = if (representativeDisplayed) {
            snapshot.activeSessionJob?.takeIf { it.state == "waiting_input" }?.id
        } else {
            representativeCard?.jobId?.takeIf { representativeCard.state == "waiting_input" }
        }
        // A blank choice means keeping the session's current value; any different explicit model,
        // effort or permission mode sends the message through the queue instead.
        val sameContinuationProfile =
            (model.isNullOrBlank() || model == representative.model) &&
                (effort.isNullOrBlank() || effort == representative.effort) &&
                (permissionMode.isNullOrBlank() || permissionMode == representative.permissionMode)
        // A plain text reply to a job waiting for input is steered into that job instead of queued.
        if (waitingJobId != null && sameContinuationProfile && snapshot.attachments.isEmpty() && text.isNotBlank()) {
            val clientRequestId = ConsoleApi.requestId()
            // A failed steer removes the optimistic bubble again and puts the text back into the
            // draft, unless new text was typed; attachments never take this path.
            val pending = optimisticMessage(
                QueuedMessage(
                    id = clientRequestId,
                    sessionId = representative.id,
                    text = text,
                    attachments = emptyList(),
                    createdAtMillis = System.currentTimeMillis()
                )
            )
            _state.value = snapshot.copy(
                draft = "",
                messages = if (snapshot.selectedSessionId == representative.id) snapshot.messages + pending else snapshot.messages,
                sending = true,
                notice = "Consigne transmise immédiatement; je reste à ton écoute."
            )
            viewModelScope.launch {
                try {
                    api.jobAction(waitingJobId, "steer", text, clientRequestId)
                    _state.value = _state.value.copy(sending = false)
                    refreshSignals.tryEmit(Unit)
                } catch (error: Exception) {
                    _state.value = _state.value.copy(
                        draft = _state.value.draft.ifBlank { text },
                        messages = _state.value.messages.filterNot { it.id == pending.id },
                        sending = false,
                        error = error.friendly()
                    )
                }
            }
            return
        }
        // dispatchQueue sends this id as clientRequestId, so every retry of this entry reuses the
        // same id.
        val message = QueuedMessage(
            id = ConsoleApi.requestId(),
            sessionId = representative.id,
            text = text,
            attachments = snapshot.attachments,
            createdAtMillis = System.currentTimeMillis(),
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
        _state.value = snapshot.copy(
            draft = "",
            attachments = emptyList(),
            messageQueue = queue,
            messages = optimisticMessages,
            notice = "Message protégé localement · remise au VPS en cours."
        )
        // The queue is handed to queueStore before dispatch starts; the initial state is loaded
        // from the same store.
        queueStore.save(queue)
        // The view follows the message when it was redirected to the representative.
        if (target.id != representative.id) selectSession(representative.id)
        viewModelScope.launch { dispatchQueue() }
    }

    fun dismissWorkspaceProposal() {
        pendingAgentXLaunch = null
        _state.value = _state.value.copy(workspaceProposalPlan = null, sending = false)
    }

    fun confirmWorkspaceProposal(workspaceIds: Set<String>, newRoot: String?, newName: String?) {
        // Without a pending Agent-X launch there is nothing to confirm.
        if (pendingAgentXLaunch == null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(
                workspaceProposalPlan = null,
                sending = true,
                notice = "Contrôle du dossier de travail…"
            )
            try {
                launchAgentXInWorkspaces(workspaceIds.toList(), newRoot, newName)
            } catch (error: Exception) {
                pendingAgentXLaunch = null
                _state.value = _state.value.copy(sending = false)
                showError(error)
            }
        }
    }

    /**
     * Creates the optional new workspace first and adds its id; a new workspace needs both a root
     * and a name. With no workspace chosen, the launch stays pending and an error is shown.
     */
    private suspend fun launchAgentXInWorkspaces(workspaceIds: List<String>, newRoot: String?, newName: String?) {
        val ids = workspaceIds.toMutableSet()
        if (!newRoot.isNullOrBlank() && !newName.isNullOrBlank()) {
            val response = api.createWorkspace(newRoot, newName.trim())
            response.optJSONObject("workspace")?.optString("id")?.takeIf { it.isNotBlank() }?.let { ids += it }
        }
        if (ids.isEmpty()) {
            _state.value = _state.value.copy(sending = false, error = "Choisis au moins un dossier.")
            return
        }
        launchAgentXInWorkspaces(ids.toList())
    }

    /**
     * Sends the pending request once per distinct workspace to the same Agent-X session, each time
     * with its own request id. If a send throws, the remaining workspaces are skipped and the
     * caller's catch clears the pending launch. Attachments are deleted and the composer cleared
     * only after every send has succeeded.
     */
    private suspend fun launchAgentXInWorkspaces(workspaceIds: List<String>) {
        val launch = pendingAgentXLaunch ?: return
        val ids = workspaceIds.distinct()
        ids.forEach { workspaceId ->
            api.sendMessage(
                sessionId = launch.sessionId,
                text = launch.text,
                attachments = launch.attachments,
                clientRequestId = ConsoleApi.requestId(),
                model = launch.model,
                effort = launch.effort,
                permissionMode = launch.permissionMode,
                workspace = workspaceId
            )
        }
        deleteOwnedSharedAttachments(launch.attachments)
        pendingAgentXLaunch = null
        _state.value = _state.value.copy(
            composerTargetSessionId = null,
            attachments = emptyList(),
            draft = "",
            sending = false,
            notice = "${ids.size} travail(s) lancé(s) dans le(s) dossier(s) choisi(s)."
        )
        refreshAll(silent = true)
    }

    /**
     * Creates a new session in the selected workspace and sends the message into it through the
     * message-queue route. The model is the chosen one, else the default model, else the first
     * listed. The effort is the chosen one, else that model's default, and the permission mode
     * defaults to autonomous. The composer is cleared at once. On failure the text comes back
     * unless new text was typed, and the attachments are merged by uri. Without a selected
     * workspace nothing changes.
     */
    private fun launchSessionFromCurrentMessage(
        snapshot: ConsoleUiState,
        text: String,
        selectedModel: String?,
        selectedEffort: String?,
        selectedPermissionMode: String?
    ) {
        val workspaceId = snapshot.selectedWorkspaceId ?: return
        val clientMessageId = ConsoleApi.requestId()
        val defaultModel = snapshot.models.firstOrNull { it.isDefault } ?: snapshot.models.firstOrNull()
        val model = selectedModel ?: defaultModel?.id
        val effort = selectedEffort ?: snapshot.models.firstOrNull { it.id == model }?.defaultEffort
        _state.value = snapshot.copy(
            attachments = emptyList(),
            draft = "",
            sending = true,
            notice = "Nouvelle session lancée; le titre sera créé depuis ta demande."
        )
        viewModelScope.launch {
            try {
                val payload = api.createSession(
                    workspace = workspaceId,
                    title = "",
                    permissionMode = selectedPermissionMode ?: "autonomous",
                    model = model,
                    effort = effort,
                    provider = providerFilter
                )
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
                // Owned attachment copies are deleted only after the message was accepted.
                deleteOwnedSharedAttachments(snapshot.attachments)
                deliberatelyEmptyWorkspaceId = null
                refreshAll(silent = false)
                selectSession(session.id)
                _state.value = _state.value.copy(
                    sending = false,
                    notice = "Travail lancé dans « ${session.logicalTitle} »."
                )
            } catch (error: Exception) {
                // Put the unsent text and attachments back into the composer.
                val current = _state.value
                _state.value = current.copy(
                    sending = false,
                    draft = current.draft.ifBlank { text },
                    attachments = (snapshot.attachments + current.attachments).distinctBy { it.uri },
                    error = error.friendly()
                )
            }
        }
    }

    /**
     * A local entry is reset to queued and the queue is drained again. A remote entry is retried
     * on the server and replaced by the returned item, or reset to queued when the response holds
     * none.
     */
    fun retryQueued(id: String) {
        val item = _state.value.messageQueue.firstOrNull { it.id == id } ?: return
        if (!item.remote) {
            val queue = _state.value.messageQueue.map { if (it.id == id) it.copy(state = "queued", error = null) else it }
            updateQueue(queue)
            viewModelScope.launch { dispatchQueue() }
            return
        }
        viewModelScope.launch {
            try {
                val remoteItem = api
                    .retryQueuedMessage(item.sessionId, item.id)
                    .optJSONObject("item")
                // Without an item in the response, the local entry is simply reset to queued.
                val parsed = if (remoteItem == null) {
                    null
                } else {
                    parse { ConsoleJson.messageQueue(JSONObject().put("items", JSONArray().put(remoteItem))) }.firstOrNull()
                }
                val current = _state.value
                _state.value = current.copy(
                    messageQueue = current.messageQueue.map { if (it.id == id) parsed ?: it.copy(state = "queued", error = null) else it },
                    notice = "Nouvelle tentative reçue par le VPS.",
                )
                // tryEmit never suspends; when the buffer is full the signal is dropped.
                refreshSignals.tryEmit(Unit)
            } catch (error: Exception) {
                showError(error)
            }
        }
    }

    /**
     * A local entry is tombstoned before it is removed, so a dispatch already sending it sees the
     * tombstone and withdraws it. A remote entry is deleted on the server first and stays listed
     * if that fails.
     */
    fun removeQueued(id: String) {
        val item = _state.value.messageQueue.firstOrNull { it.id == id } ?: return
        if (!item.remote) {
            queueStore.tombstone(id)
            val remaining = _state.value.messageQueue.filter { it.id != id }
            queueStore.save(remaining)
            // Also drop the optimistic chat bubble shown for this queued message.
            _state.value = _state.value.copy(
                messageQueue = remaining,
                messages = _state.value.messages.filterNot { it.id == "optimistic:$id" },
            )
            deleteOwnedSharedAttachments(item.attachments)
            return
        }
        viewModelScope.launch {
            try {
                api.deleteQueuedMessage(item.sessionId, item.id)
                val current = _state.value
                _state.value = current.copy(messageQueue = current.messageQueue.filterNot { it.id == id })
            } catch (error: Exception) {
                showError(error)
            }
        }
    }

    /**
     * Every queue change goes through here, so the store and the state hold the same list.
     */
    private fun updateQueue(queue: List<QueuedMessage>) {
        queueStore.save(queue)
        _state.value = _state.value.copy(messageQueue = queue)
    }

    // Sends the local queued messages one at a time, until the queue is empty or a send has to stop.
    private suspend fun dispatchQueue() {
        // Sends the first local entry in queued state, then the next, while holding dispatchMutex;
        // failed entries wait for retryQueued. The tombstone is checked before sending, after
        // marking the entry as sending, after the server accepted it, and in both catch blocks, so
        // a removeQueued at any of these points ends with the entry gone.
        dispatchMutex.withLock {
            while (true) {
                val current = _state.value
                val item = current.messageQueue.firstOrNull { !it.remote && it.state == "queued" } ?: break
                if (queueStore.isTombstoned(item.id)) {
                    updateQueue(current.messageQueue.filterNot { it.id == item.id })
                    continue
                }
                updateQueue(current.messageQueue.map { if (it.id == item.id) it.copy(state = "sending", error = null) else it })
                _state.value = _state.value.copy(sending = true)
                try {
                    // The message may have been cancelled while it was being marked as sending.
                    if (queueStore.isTombstoned(item.id)) {
                        updateQueue(_state.value.messageQueue.filterNot { it.id == item.id })
                        _state.value = _state.value.copy(sending = false)
                        continue
                    }
                    val json = api.sendMessage(
                        sessionId = item.sessionId,
                        text = item.text,
                        attachments = item.attachments,
                        clientRequestId = item.id,
                        routeSuffix = "message-queue",
                        model = item.model,
                        effort = item.effort,
                        temporaryEffort = item.temporaryEffort,
                        permissionMode = item.permissionMode,
                    )
                    val queuedItem = json.optJSONObject("item")
                    val remoteItemId = queuedItem?.optString("id")?.takeIf { it.isNotBlank() }
                    val remoteItem: QueuedMessage? = if (queuedItem != null) {
                        parse { ConsoleJson.messageQueue(JSONObject().put("items", JSONArray().put(queuedItem))) }.firstOrNull()
                    } else {
                        null
                    }
                    // Accepted: the local entry and its owned attachment copies go away. The
                    // server's entry replaces it while that entry is still queued, sending or
                    // failed.
                    if (!queueStore.isTombstoned(item.id)) {
                        deleteOwnedSharedAttachments(item.attachments)
                        var queue = _state.value.messageQueue.filterNot { it.id == item.id }
                        if (remoteItem != null && remoteItem.state in setOf("queued", "sending", "failed")) {
                            queue = queue.filterNot { it.id == remoteItem.id } + remoteItem
                        }
                        updateQueue(queue)
                        val status = buildString {
                            // A predecessorJobId means the server queued the message behind a
                            // running job.
                            if (queuedItem?.optString("predecessorJobId")?.isNotBlank() == true) {
                                append("Reçu par le VPS · en file après le travail en cours.")
                            } else {
                                append("Reçu par le VPS · lancement immédiat.")
                            }
                        }
                        _state.value = _state.value.copy(sending = false, notice = status)
                        refreshSignals.tryEmit(Unit)
                        continue
                    }
                    // Cancelled after the server accepted it: withdraw the remote copy, ignoring failures.
                    if (remoteItemId != null) {
                        runCatching { api.deleteQueuedMessage(item.sessionId, remoteItemId) }
                    }
                    deleteOwnedSharedAttachments(item.attachments)
                    updateQueue(_state.value.messageQueue.filterNot { it.id == item.id })
                    _state.value = _state.value.copy(sending = false, notice = "Message annulé durablement.")
                } catch (error: ApiException) {
                    if (queueStore.isTombstoned(item.id)) {
                        updateQueue(_state.value.messageQueue.filterNot { it.id == item.id })
                        _state.value = _state.value.copy(sending = false)
                        continue
                    }
                    // A busy session or a 409 puts the entry back to queued and stops draining
                    // until the next trigger; other API errors mark it failed with their message.
                    if (error.apiCode == "SESSION_BUSY" || error.status == 409) {
                        updateQueue(_state.value.messageQueue.map { if (it.id == item.id) it.copy(state = "queued") else it })
                        _state.value = _state.value.copy(sending = false)
                    } else {
                        updateQueue(
                            _state.value.messageQueue.map {
                                if (it.id == item.id) it.copy(state = "failed", error = error.friendly()) else it
                            },
                        )
                        _state.value = _state.value.copy(sending = false, error = error.friendly())
                    }
                    break
                } catch (error: Exception) {
                    if (queueStore.isTombstoned(item.id)) {
                        updateQueue(_state.value.messageQueue.filterNot { it.id == item.id })
                        _state.value = _state.value.copy(sending = false)
                        continue
                    }
                    // An unreadable attachment marks only this entry failed, and since there is no
                    // break, the loop moves on to the next entry. Any other error, such as a
                    // network failure, puts the entry back to queued, switches to POLLING and
                    // stops draining.
                    val attachmentFailure = error.attachmentReadFailure()
                    if (attachmentFailure != null) {
                        updateQueue(
                            _state.value.messageQueue.map {
                                if (it.id == item.id) {
                                    it.copy(state = "failed", error = attachmentFailure.friendly())
                                } else {
                                    it
                                }
                            },
                        )
                        _state.value = _state.value.copy(sending = false, error = attachmentFailure.friendly())
                    } else {
                        updateQueue(
                            _state.value.messageQueue.map {
                                if (it.id == item.id) it.copy(state = "queued", error = error.friendly()) else it
                            },
                        )
                        _state.value = _state.value.copy(connection = ConnectionState.POLLING, sending = false)
                        break
                    }
                }
            }
        }
    }

    /**
     * After the server accepts the signal, a quiet refresh brings the job's real state.
     */
    fun cancelJob(id: String) = viewModelScope.launch {
        try {
            api.jobAction(id, "cancel")
            _state.value = _state.value.copy(
                notice = "Signal d’arrêt envoyé. Le carré reste actif jusqu’à la confirmation du VPS."
            )
            refreshConversation(silent = true)
        } catch (error: Exception) {
            showError(error)
        }
    }

    /**
     * Closes a finished Agent-X card. Cards that can still be stopped, or cannot be dismissed,
     * only get a notice. The card is removed at once, and its id stays in pendingAgentXDismissals
     * until the following quiet refreshAll ends, on success or failure, so that refresh cannot
     * bring it back. An archived answer also marks the session archived locally.
     */
    fun dismissAgentXCard(sessionId: String) = viewModelScope.launch {
        val dashboard = _state.value.agentXDashboard ?: return@launch
        val card = dashboard.cards.firstOrNull { it.sessionId == sessionId } ?: return@launch
        if (card.canStop || !card.canDismiss) {
            _state.value = _state.value.copy(
                notice = "Cette session travaille encore. Arrête-la avant de pouvoir la fermer."
            )
            return@launch
        }
        pendingAgentXDismissals += sessionId
        _state.value = _state.value.copy(
            agentXDashboard = dashboard.copy(
                cards = dashboard.cards.filterNot { it.sessionId == sessionId }
            ),
            notice = "Session fermée; archivage VPS en cours."
        )
        try {
            val payload = api.dismissAgentXCard(sessionId)
            if (payload.optString("action") == "archived") {
                _state.value = _state.value.copy(
                    sessions = _state.value.sessions.map { session ->
                        if (session.id == sessionId) session.copy(archived = true) else session
                    }
                )
            }
            refreshAll(silent = true)
            pendingAgentXDismissals -= sessionId
        } catch (error: Exception) {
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

    fun answerQuestion(question: PendingQuestion, answers: Map<String, List<String>>) = viewModelScope.launch {
        try {
            api.answerUserQuestion(question.id, answers)
            refreshConversation(silent = true)
        }
        catch (error: Exception) { showError(error) }
    }

fun answerApproval(question: PendingQuestion, answer: String) = viewModelScope.launch {
        try {
            api.answerApproval(question.id, answer)
            refreshConversation(silent = true)
        }
        catch (error: Exception) { showError(error) }
    }

/**
 * After scheduling, the wake instruction list is reloaded so the new entry shows.
 */
fun scheduleResume(delaySeconds: Int = 30) {
        val session = _state.value.selectedSession ?: return
        // Only a job of the selected session that is still active or recoverable can be resumed.
        val job = _state.value.jobs.firstOrNull { it.sessionId == session.id && (it.active || it.recoverable) } ?: return
        viewModelScope.launch {
            try {
                api.scheduleWake(session.id, job.id, delaySeconds)
                _state.value = _state.value.copy(notice = "Consigne durable enregistrée : reprise dans $delaySeconds s après disponibilité.")
                _state.value = _state.value.copy(wakeInstructions = ConsoleJson.wakeInstructions(api.wakeInstructions()))
            } catch (error: Exception) { showError(error) }
        }
    }

/**
 * A successful cancel reloads the wake instruction list.
 */
fun cancelWake(id: String) = viewModelScope.launch {
        try {
            api.cancelWake(id)
            _state.value = _state.value.copy(wakeInstructions = ConsoleJson.wakeInstructions(api.wakeInstructions()))
        } catch (error: Exception) { showError(error) }
    }

    fun checkUpdate(): Job = viewModelScope.launch(Dispatchers.IO) {
        // Only an update whose versionCode exceeds BuildConfig.VERSION_CODE is kept; a null or older
        // result sets update to null. Failures are ignored, leaving the previous value and showing no
        // error.
        runCatching { ConsoleJson.update(api.nativeUpdate()) }
            .onSuccess { update -> _state.value = _state.value.copy(update = update?.takeIf { upd -> upd.versionCode > BuildConfig.VERSION_CODE }) } }
    fun dismissFeedback() {
        _state.value = _state.value.copy(error = null, notice = null)
    }

    /**
     * The optional url and file name are kept as a pending transfer for sendDirectToComputer, then
     * the computer list is reloaded.
     */
    fun openComputers(sourceUrl: String? = null, filename: String? = null) {
        _state.value = _state.value.copy(computersOpen = true, directTransferUrl = sourceUrl, directTransferName = filename)
        refreshComputers()
    }

    fun closeComputers() {
        _state.value = _state.value.copy(computersOpen = false, directTransferUrl = null, directTransferName = null)
    }

    fun refreshComputers(): Job = viewModelScope.launch {
        runCatching { ConsoleJson.computers(api.computers()) }
            .onSuccess { list -> _state.value = _state.value.copy(computers = list) }
            .onFailure { showError(it) } }

    /**
     * Sends the pending transfer to one computer, naming it fichier when no file name was given.
     * Nothing happens without a pending url, and success clears the transfer and reloads the list.
     */
    fun sendDirectToComputer(id: String): Job = viewModelScope.launch {
        val current = _state.value
        val url = current.directTransferUrl ?: return@launch
        runCatching { api.sendToComputer(id, url, current.directTransferName ?: "fichier") }
            .onSuccess {
                _state.value = _state.value.copy(
                    directTransferUrl = null,
                    directTransferName = null,
                    notice = "Fichier préparé pour le poste $id.",
                )
                refreshComputers()
            }.onFailure { showError(it) }
    }

    /**
     * Each computer action reloads the list only on success; failures show the error.
     */
    fun updateComputer(id: String, name: String, group: String): Job = viewModelScope.launch {
        runCatching { api.updateComputer(id, name, group) }
            .onSuccess { refreshComputers() }.onFailure { showError(it) } }

    fun rebootComputer(id: String): Job = viewModelScope.launch {
        runCatching { api.rebootComputer(id) }
            .onSuccess { _state.value = _state.value.copy(notice = "Redémarrage demandé au poste $id.") }
            .onFailure { showError(it) } }

    fun removeComputer(id: String, mode: String) = viewModelScope.launch {
        runCatching { api.removeComputer(id, mode) }
            .onSuccess {
                _state.value = _state.value.copy(
                    notice = if (mode == "uninstall") {
                        "Agent désinstallé et poste $id supprimé du VPS."
                    } else {
                        "Poste $id retiré du VPS. L’agent local n’a pas été désinstallé."
                    },
                )
                refreshComputers()
            }
            .onFailure { showError(it) }
    }

    fun setComputerScreen(id: String, enabled: Boolean) = viewModelScope.launch {
        runCatching { api.setComputerScreen(id, enabled) }
            .onSuccess {
                refreshComputers()
            }
            .onFailure { showError(it) }
    }

    fun cancelComputerTransfer(id: String) = viewModelScope.launch {
        runCatching { api.cancelComputerTransfer(id) }
            .onSuccess {
                refreshComputers()
            }
            .onFailure { showError(it) }
    }

    // Login and connection decide whether queued messages can go out and the view is current.
    private fun ConsoleUiState.statusRefreshKey() = authenticated to connection

    // Asks for a quiet conversation refresh through refreshSignals once logged in.
    private fun invalidateActivityView() {
        if (_state.value.authenticated) refreshSignals.tryEmit(Unit)
    }

    // Sends the locally queued messages once the connection is live.
    private suspend fun processLiveQueue() {
        if (_state.value.authenticated && _state.value.connection == ConnectionState.LIVE) dispatchQueue()
    }

    // Ends the live voice conversation; the activity stops its engine when it sees it inactive.
    internal fun disconnectLive(active: Boolean) = setVoiceConversation(active)

    /**
     * Stops the stream and every polling loop and marks the user logged out, keeping the draft,
     * the queue and the other data; onForeground then runs bootstrap again.
     */
    private fun requireLogin() {
        eventStream?.cancel()
        polling?.cancel()
        metricsPolling?.cancel()
        billingPolling?.cancel()
        _state.value = _state.value.copy(
            authenticated = false,
            connection = ConnectionState.OFFLINE,
            notice = "La session a expiré. Reconnecte-toi.",
        )
    }

    internal fun showError(error: Throwable) {
        _state.value = _state.value.copy(error = error.friendly())
    }

    /**
     * API errors show their own message whenever it is not null; other errors show their message
     * if it is not blank, else a generic connection text.
     */
    private fun Throwable.friendly(): String = when (this) {
        is ApiException -> message ?: "La requête a échoué."
        else -> message?.takeIf { it.isNotBlank() } ?: "Connexion au VPS indisponible."
    }

    // Keeps every active agent plus the four most recent inactive ones, without duplicate ids.
    internal fun compactAgents(values: List<AgentActivity>) = buildList {
        addAll(values.filter { it.active })
        addAll(values.filterNot { it.active }.sortedWith(ActivityRecencyComparator()).takeLast(4))
    }.distinctBy(AgentActivity::id)

    /**
     * Any JSON id type counts and is turned into text, so a numeric id 42 becomes "42"; missing or
     * blank ids give null and are not saved as the last event id.
     */
    private fun JSONObject.stringId(): String? = opt("id")?.toString()?.takeIf(String::isNotBlank)

    /**
     * Deletes the app's own copies of shared files. Only uris of this app's file provider are
     * considered. The decoded last path segment is resolved against filesDir/shared-input and
     * canonicalized, and the file is deleted only when it sits directly in that folder, so names
     * that resolve elsewhere are left alone. Failures are ignored.
     */
    private fun deleteOwnedSharedAttachments(attachments: List<LocalAttachment>) {
        if (attachments.isEmpty()) {
            return
        }
        val context = getApplication<Application>()
        val authority = "${context.packageName}.fileprovider"
        val inputRoot = runCatching { File(context.filesDir, "shared-input").canonicalFile }.getOrNull()
            ?: return
        attachments.forEach { attachment ->
            if (attachment.uri.authority != authority) {
                return@forEach
            }
            val fileName = Uri.decode(attachment.uri.lastPathSegment.orEmpty())
            val file = runCatching { File(inputRoot, fileName).canonicalFile }.getOrNull()
                ?: return@forEach
            if (file.parentFile == inputRoot) {
                runCatching { file.delete() }
            }
        }
    }

    // Parameters of a pending agent launch: session, prompt text, attachments, model,
    // reasoning effort and permission mode.
    private data class PendingAgentXLaunch(
        val sessionId: String,
        val text: String,
        val attachments: List<LocalAttachment>,
        val model: String?,
        val effort: String?,
        val permissionMode: String?
    )
}
