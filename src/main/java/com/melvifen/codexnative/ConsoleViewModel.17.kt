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
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ConsoleViewModel(
    application: Application,
) : AndroidViewModel(application) {
    val api = ConsoleApi(application)
    private val queueStore = QueueStore(application)

    private val _state = MutableStateFlow(
        ConsoleUiState(
            loading = false,
            statusText = "",
            messageQueue = queueStore.load(),
        ),
    )
    private val refreshSignals = MutableSharedFlow<Unit>(extraBufferCapacity = 64)

    fun retryQueued(id: String) {
        val item = _state.value.messageQueue.firstOrNull { it.id == id } ?: return
        // Local entries are reset and resent from the device; remote ones are retried by the
        // server.
        if (!item.remote) {
            val queue = _state.value.messageQueue.map { if (it.id == id) it.copy(status = "queued", error = null) else it }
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
                    // The single item is wrapped as {"items": [item]} so the list parser can be
                    // reused; if it parses to nothing, the fallback below applies.
                    parse { ConsoleJson.messageQueue(JSONObject().put("items", JSONArray().put(remoteItem))) }.firstOrNull()
                }
                val current = _state.value
                _state.value = current.copy(
                    messageQueue = current.messageQueue.map { if (it.id == id) parsed ?: it.copy(status = "queued", error = null) else it },
                    statusText = "Nouvelle tentative reçue par le VPS.",
                )
                // tryEmit never suspends; when the 64-slot buffer is full the signal is dropped.
                refreshSignals.tryEmit(Unit)
            } catch (error: Exception) {
                showError(error)
            }
        }
    }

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
            // Attachments are deleted only after the entry is gone from storage and state.
            deleteOwnedSharedAttachments(item.attachments)
            return
        }
        viewModelScope.launch {
            try {
                // The remote entry is removed locally only after the server delete succeeds; on
                // failure it stays listed and the error is shown.
                api.deleteQueuedMessage(item.sessionId, item.id)
                val current = _state.value
                _state.value = current.copy(messageQueue = current.messageQueue.filterNot { it.id == id })
            } catch (error: Exception) {
                showError(error)
            }
        }
    }

    /**
     * Persists first, so stored and shown queues match.
     */
    private fun updateQueue(queue: List<QueuedMessage>) {
        queueStore.save(queue)
        _state.value = _state.value.copy(messageQueue = queue)
    }
}
