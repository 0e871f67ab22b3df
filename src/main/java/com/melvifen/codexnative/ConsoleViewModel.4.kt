package com.melvifen.codexnative

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvifen.codexnative.data.ApiException
import com.melvifen.codexnative.data.ConnectionState
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleUiState
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ConsoleApi(application.applicationContext)
    private val preferences = application.getSharedPreferences("codex_prefs", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(
        ConsoleUiState(
            serverUrl = preferences.getString("server_url", BuildConfig.DEFAULT_SERVER_URL) ?: BuildConfig.DEFAULT_SERVER_URL
        )
    )
    /**
     * With DROP_OLDEST, tryEmit never fails, and losing an older Unit signal loses nothing.
     */
    private val refreshSignals = MutableSharedFlow<Unit>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private var eventStream: Job? = null
    @Volatile private var pendingContinuationSessionId: String? = null
    private var explicitlyOpenedArchivedSessionId: String? = null
    private var deliberatelyEmptyWorkspaceId: String? = null
    @Volatile private var streamHealthy: Boolean = false

    fun refreshOpenAIBilling() = viewModelScope.launch { loadOpenAIBilling(force = true) }

    private suspend fun loadOpenAIBilling(force: Boolean) {
        runCatching {
            val json = api.openAIBilling(force)
            parse { ConsoleJson.openAIBilling(json) }
        }.onSuccess { billing ->
            _state.value = _state.value.copy(openAIBilling = billing)
        }.onFailure { error ->
            _state.value = _state.value.copy(openAIBilling = _state.value.openAIBilling.copy(loading = false, error = friendly(error)))
        }
    }

    private fun applyAssistantDelta(event: JSONObject): Boolean {
        // Normalizing lets "assistant.delta" and "assistant/delta" match alike.
        val normalized = event.optString("type").lowercase().replace('.', '_').replace('/', '_')
        if (normalized != "assistant_delta") return false
        val payload = event.optJSONObject("payload") ?: JSONObject()
        val jobId = event.optString("jobId").ifBlank { payload.optString("jobId") }
        if (jobId.isBlank()) return true
        // The payload value wins; the top-level field is used only when the payload lacks the key.
        val delta = payload.optString("delta", event.optString("delta"))
        val snapshot = payload.optString("liveText", event.optString("liveText"))
        var changed = false
        val jobs = _state.value.jobs.map { job ->
            if (job.id != jobId) return@map job
            changed = true
            // A full snapshot wins over appending the delta; the text is capped to its last 200 000 chars.
            job.copy(statusText = "Codex rédige sa réponse…", liveText = snapshot.ifBlank { job.liveText + delta }.takeLast(200_000))
        }
        if (changed) _state.value = _state.value.copy(jobs = jobs)
        return true
    }

    private fun startEventStream() {
        // Cancel any running stream so only one reconnect loop exists.
        eventStream?.cancel()
        eventStream = viewModelScope.launch {
            // Reconnect delay grows by 1.8x after each failure, capped at 15 s.
            var delayMs = 1_000L
            while (true) {
                try {
                    streamHealthy = false
                    _state.value = _state.value.copy(connectionState = ConnectionState.CONNECTING)
                    api.streamEvents(
                        lastEventId = preferences.getString("last_event_id", null),
                        onOpen = {
                            streamHealthy = true
                            _state.value = _state.value.copy(connectionState = ConnectionState.LIVE)
                        }
                    ) { event ->
                        event.stringId()?.let { preferences.edit().putString("last_event_id", it).apply() }
                        // Deltas are applied in place and never emit a refresh signal; a delta
                        // with no jobId is still consumed.
                        if (applyAssistantDelta(event)) return@streamEvents
                        if (event.optString("type") == "session.continuation.started") {
                            val oldSessionId = event.optString("sourceSessionId").takeIf(String::isNotBlank)
                            val payload = event.optJSONObject("payload")
                            val newSessionId = payload?.optString("continuationSessionId")?.takeIf(String::isNotBlank)
                                ?: event.optString("sessionId").takeIf(String::isNotBlank)
                            // The switch happens only while the old session is the selected one.
                            if (oldSessionId != null && newSessionId != null && _state.value.selectedSessionId == oldSessionId) {
                                deliberatelyEmptyWorkspaceId = null
                                explicitlyOpenedArchivedSessionId = null
                                pendingContinuationSessionId = newSessionId
                                _state.value = _state.value.copy(notice = "Contexte critique atteint : bascule automatique vers la suite.")
                            }
                        }
                        refreshSignals.tryEmit(Unit)
                    }
                    // streamEvents returning means the server closed the stream; throwing sends
                    // that case through the same POLLING-and-retry path as a failure.
                    throw IllegalStateException("Flux fermé")
                } catch (error: CancellationException) {
                    streamHealthy = false
                    throw error
                } catch (error: ApiException) {
                    streamHealthy = false
                    // A 401 ends the loop for good instead of retrying.
                    if (error.status == 401) { requireLogin(); return@launch }
                    _state.value = _state.value.copy(connectionState = ConnectionState.POLLING)
                } catch (_: Exception) {
                    streamHealthy = false
                    _state.value = _state.value.copy(connectionState = ConnectionState.POLLING)
                }
                delay(delayMs)
                // Example delays: 1000, 1800, 3240, 5832, 10497, then 15000 from there on.
                delayMs = min(15_000L, (delayMs * 1.8).toLong())
            }
        }
    }
}
