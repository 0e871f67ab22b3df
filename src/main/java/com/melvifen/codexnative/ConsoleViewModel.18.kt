package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.melvifen.codexnative.data.ApiException
import com.melvifen.codexnative.data.ConnectionState
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.QueueStore
import com.melvifen.codexnative.data.QueuedMessage
import com.melvifen.codexnative.data.attachmentReadFailure
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class ConsoleViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ConsoleApi(application)
    private val queueStore = QueueStore(application)
    private val _state = MutableStateFlow(ConsoleUiState())
    val state: StateFlow<ConsoleUiState> = _state.asStateFlow()
    private val dispatchMutex = Mutex()
    /**
     * With one buffered slot and DROP_OLDEST, tryEmit never fails, and signals that arrive before
     * a collector runs merge into one refresh.
     */
    private val refreshSignals = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    // Sends the local queued messages one at a time, until the queue is empty or a send has to stop.
    private suspend fun dispatchQueue() {
        // Only one dispatch loop runs at a time. Later callers wait, then find the queue already
        // drained.
        dispatchMutex.withLock {
            while (true) {
                val current = _state.value
                // Remote items and items marked "failed" are skipped, so a failed message is not
                // retried here. The loop ends once no local queued item remains.
                val item = current.messageQueue.firstOrNull { !it.remote && it.state == "queued" } ?: break
                if (queueStore.isTombstoned(item.id)) {
                    updateQueue(current.messageQueue.filterNot { it.id == item.id })
                    continue
                }
                updateQueue(current.messageQueue.map { if (it.id == item.id) it.copy(state = "sending", error = null) else it })
                _state.value = _state.value.copy(queueDispatching = true)
                try {
                    // The message may have been cancelled while it was being marked as sending.
                    if (queueStore.isTombstoned(item.id)) {
                        updateQueue(_state.value.messageQueue.filterNot { it.id == item.id })
                        _state.value = _state.value.copy(queueDispatching = false)
                        continue
                    }
                    val json = api.sendMessage(
                        sessionId = item.sessionId,
                        prompt = item.text,
                        attachments = item.attachments,
                        clientMessageId = item.id,
                        targetHint = "message-queue",
                        model = item.model,
                        effort = item.effort,
                        temporaryEffort = item.temporaryEffort,
                        operatingMode = item.permissionMode,
                    )
                    // The server echo is wrapped as {"items":[item]} so the same queue parser
                    // handles a single item.
                    val queuedItem = json.optJSONObject("item")
                    val remoteItemId = queuedItem?.optString("id")?.takeIf { it.isNotBlank() }
                    val remoteItem: QueuedMessage? = if (queuedItem != null) {
                        parse { ConsoleJson.messageQueue(JSONObject().put("items", JSONArray().put(queuedItem))) }.firstOrNull()
                    } else {
                        null
                    }
                    if (remoteItemId != null) {
                        _state.value = _state.value.copy(
                            messages = _state.value.messages.map {
                                // Links the optimistic chat bubble for this message to the
                                // server's queue entry.
                                if (it.id == "optimistic:" + item.id) it.copy(queueItemId = "queue-" + remoteItemId) else it
                            },
                        )
                    }
                    // The message may have been cancelled during the network call, so this is
                    // checked again after the send.
                    if (!queueStore.isTombstoned(item.id)) {
                        deleteOwnedSharedAttachments(item.attachments)
                        var queue = _state.value.messageQueue.filterNot { it.id == item.id }
                        // The server copy is kept only while it is still pending. Any older entry
                        // with its id is replaced, and the copy goes to the end of the queue.
                        if (remoteItem != null && remoteItem.state in setOf("queued", "sending", "failed")) {
                            queue = queue.filterNot { it.id == remoteItem.id } + remoteItem
                        }
                        updateQueue(queue)
                        val status = buildString {
                            // A non-blank predecessorJobId means the server queued this message
                            // behind a running job.
                            if (queuedItem?.optString("predecessorJobId")?.isNotBlank() == true) {
                                append("Reçu par le VPS · en file après le travail en cours.")
                            } else {
                                append("Reçu par le VPS · lancement immédiat.")
                            }
                        }
                        _state.value = _state.value.copy(queueDispatching = false, statusText = status)
                        refreshSignals.tryEmit(Unit)
                        continue
                    }
                    // Cancelled after the server accepted it: withdraw the remote copy, ignoring failures.
                    if (remoteItemId != null) {
                        runCatching { api.deleteQueuedMessage(item.sessionId, remoteItemId) }
                    }
                    deleteOwnedSharedAttachments(item.attachments)
                    updateQueue(_state.value.messageQueue.filterNot { it.id == item.id })
                    _state.value = _state.value.copy(queueDispatching = false, statusText = "Message annulé durablement.")
                } catch (error: ApiException) {
                    // If the message was cancelled, it is dropped quietly whatever the send error
                    // was.
                    if (queueStore.isTombstoned(item.id)) {
                        updateQueue(_state.value.messageQueue.filterNot { it.id == item.id })
                        _state.value = _state.value.copy(queueDispatching = false)
                        continue
                    }
                    // A busy session is not a failure. The item goes back to "queued" with no
                    // error, and dispatch stops until the next trigger.
                    if (error.apiCode == "SESSION_BUSY" || error.status == 409) {
                        updateQueue(_state.value.messageQueue.map { if (it.id == item.id) it.copy(state = "queued") else it })
                        _state.value = _state.value.copy(queueDispatching = false)
                    } else {
                        updateQueue(
                            _state.value.messageQueue.map {
                                if (it.id == item.id) it.copy(state = "failed", error = friendly(error)) else it
                            },
                        )
                        _state.value = _state.value.copy(queueDispatching = false, error = friendly(error))
                    }
                    // Any API error ends this pass, so later items are not sent past a rejected
                    // one.
                    break
                } catch (error: Exception) {
                    if (queueStore.isTombstoned(item.id)) {
                        updateQueue(_state.value.messageQueue.filterNot { it.id == item.id })
                        _state.value = _state.value.copy(queueDispatching = false)
                        continue
                    }
                    val attachmentFailure = attachmentReadFailure(error)
                    // An unreadable attachment fails only this item. There is no break, so the
                    // loop moves on to the next queued message.
                    if (attachmentFailure != null) {
                        updateQueue(
                            _state.value.messageQueue.map {
                                if (it.id == item.id) {
                                    it.copy(state = "failed", error = friendly(attachmentFailure))
                                } else {
                                    it
                                }
                            },
                        )
                        _state.value = _state.value.copy(queueDispatching = false, error = friendly(attachmentFailure))
                    } else {
                        // Other errors are treated as connectivity loss. The item stays queued
                        // with its error shown, and the connection falls back to polling.
                        updateQueue(
                            _state.value.messageQueue.map {
                                if (it.id == item.id) it.copy(state = "queued", error = friendly(error)) else it
                            },
                        )
                        _state.value = _state.value.copy(connectionState = ConnectionState.POLLING, queueDispatching = false)
                        break
                    }
                }
            }
        }
    }
}
