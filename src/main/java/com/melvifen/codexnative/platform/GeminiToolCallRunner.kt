package com.melvifen.codexnative.platform

import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs a batch of Gemini tool calls through the Codex bridge and sends their
 * results back on the socket they came from, as long as that socket and the
 * epoch captured at the start are still current.
 */
internal class GeminiToolCallRunner(
    private val calls: JSONArray,
    private val conversation: GeminiLiveConversation,
    private val sourceSocket: WebSocket,
    private val epoch: Long,
) {
    suspend fun run() = try {
        val responses = JSONArray()
        for (index in 0 until calls.length()) {
            // Checked before every call, so once the socket or epoch is stale, no further calls in
            // the batch run.
            if (!conversation.canExecuteToolCall(sourceSocket, epoch)) break
            val call = calls.optJSONObject(index) ?: continue
            val callId = call.optString("id")
            val name = call.optString("name")
            // Skipped because the id keys both deduplication and the response sent back.
            if (callId.isBlank()) continue
            // Shared set, so an id repeated in this batch or already handled elsewhere is not run
            // twice.
            val alreadyHandled = synchronized(conversation.completedCalls) {
                conversation.completedCalls.contains(callId)
            }
            if (alreadyHandled) continue

            val args = call.optJSONObject("args") ?: JSONObject()
            // A failing call becomes a "failed" result instead of aborting the rest of the batch.
            val result = runCatching {
                val response = conversation.api.voiceTool(
                    conversation.sessionId,
                    name,
                    args,
                    "gemini-$callId",
                    null,
                    null,
                    null,
                )
                response.optJSONObject("result") ?: JSONObject().put("state", "unknown")
            }.getOrElse { error ->
                JSONObject()
                    .put("state", "failed")
                    .put("error", error.message ?: "Le pont Codex a échoué.")
            }

            // The call counts as handled even when its result can no longer be sent.
            synchronized(conversation.completedCalls) { conversation.completedCalls.add(callId) }
            // Checked again because the bridge call may outlast the socket or epoch; stale results
            // are not queued.
            if (!conversation.canExecuteToolCall(sourceSocket, epoch)) break
            responses.put(
                JSONObject()
                    .put("id", callId)
                    .put("name", name)
                    .put("response", JSONObject().put("result", result)),
            )
        }
        // All results go out in one message, and nothing is sent when none were produced.
        if (conversation.canExecuteToolCall(sourceSocket, epoch) && responses.length() > 0) {
            sourceSocket.send(
                JSONObject()
                    .put("toolResponse", JSONObject().put("functionResponses", responses))
                    .toString(),
            )
            conversation.postStatus("État Codex reçu — Gemini reste disponible…")
        }
        Unit
    } finally {
        // A newer batch bumps the epoch, so this runner must not clear the flag that batch set.
        if (conversation.toolEpoch == epoch) conversation.toolWorking = false
    }
}
