/*
 * Plays the server side of a realtime voice session over one socket. handle dispatches each client
 * event, and energy detection on appended audio drives transcription and the start of a response.
 * Each spoken response is streamed in 20 ms steps until finish ends it. The pending reply or tool
 * request is kept between events and used up by the next response.
 */
package standin.voice

import java.util.concurrent.ScheduledFuture
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in (a small working substitute for outside code) for the OpenAI Realtime speech-to-speech
 * service that platform/RealtimeVoiceConversation talks to. It answers from what it receives and
 * does no speech recognition: speech start and stop come from the energy of the appended audio,
 * the user transcript says how long the utterance was, and the spoken reply is a generated tone
 * (PCM16 24 kHz) with a transcript saying what it answers. An utterance of 2 s or more asks for a
 * tool call (read_codex_status {requestText}) that the client runs through ConsoleApi.voiceTool;
 * the next response speaks the function_call_output the client sends back.
 *
 * Reads: session.update (turn_detection), input_audio_buffer.append / .clear, response.create,
 * response.cancel, conversation.item.truncate, conversation.item.create (function_call_output,
 * message). Sends: input_audio_buffer.speech_started / .speech_stopped,
 * conversation.item.input_audio_transcription.completed / .failed, response.created,
 * response.output_audio.delta, response.output_audio_transcript.delta / .done,
 * response.output_item.done, response.done and error.
 */
internal class RealtimeConversationStandIn : StandInSocket() {
    private inner class Speaking(val responseId: String, val text: String) {
        val itemId = newId("item")
        val pcm = Pcm.speech(text, RATE)
        val words = text.split(' ')
        var offset = 0
        var word = 0
        lateinit var future: ScheduledFuture<*>

        fun item(status: String): JSONObject = JSONObject().put("id", itemId).put("type", "message").put("role", "assistant")
            .put("status", status).put("content", JSONArray().put(JSONObject().put("type", "output_audio").put("transcript", text)))
    }

    private val vad = EnergyVad()
    private var inputItem = ""
    private var createResponse = true
    private var interruptResponse = true
    private val items = mutableSetOf<String>()
    private val pendingCalls = mutableMapOf<String, String>()
    /** What the next response answers: a reply to speak, or the request of a tool call. */
    private var reply: String? = null
    private var toolRequest: String? = null
    private var active: Speaking? = null

    override fun handle(text: String) {
        val event = runCatching { JSONObject(text) }.getOrNull()
            ?: return send(realtimeError("invalid_json", "The server could not parse the event as JSON."))
        when (val type = event.optString("type")) {
            "session.update" -> {
                val session = event.optJSONObject("session")
                    ?: return send(realtimeError("missing_required_parameter", "Missing required parameter: 'session'."))
                if (session.optString("type") != "realtime") {
                    return send(realtimeError("invalid_value", "Invalid value for 'session.type': expected 'realtime'."))
                }
                // Only turn_detection is read from the session. Instructions, voice, tools and
                // other fields are ignored, and no session.updated event is sent back, unlike the
                // service, which confirms each update with one.
                session.optJSONObject("audio")?.optJSONObject("input")?.optJSONObject("turn_detection")?.let { detection ->
                    vad.threshold = 0.05 * detection.optDouble("threshold", 0.5)
                    vad.silenceMs = detection.optDouble("silence_duration_ms", 500.0)
                    createResponse = detection.optBoolean("create_response", true)
                    interruptResponse = detection.optBoolean("interrupt_response", true)
                }
            }
            "input_audio_buffer.append" -> {
                val pcm = Pcm.decode(event.optString("audio"))?.takeIf { it.isNotEmpty() }
                    ?: return send(realtimeError("invalid_value", "Invalid 'audio'. Expected base64-encoded audio bytes."))
                when (vad.feed(pcm, RATE)) {
                    EnergyVad.STARTED -> {
                        inputItem = newId("item")
                        send(realtimeEvent("input_audio_buffer.speech_started").put("item_id", inputItem).put("audio_start_ms", vad.startMs.toLong()))
                        if (interruptResponse) active?.let { finish(it, "cancelled", "turn_detected") }
                    }
                    EnergyVad.STOPPED -> {
                        send(realtimeEvent("input_audio_buffer.speech_stopped").put("item_id", inputItem).put("audio_end_ms", vad.endMs.toLong()))
                        items += inputItem
                        transcribe()
                        if (createResponse && active == null) startResponse()
                    }
                }
            }
            "input_audio_buffer.clear" -> vad.reset()
            "response.create" -> active?.let {
                send(realtimeError("conversation_already_has_active_response", "Conversation already has an active response in progress: ${it.responseId}. Wait until the response is finished before creating a new one."))
            } ?: startResponse()
            "response.cancel" -> active?.let { finish(it, "cancelled", "client_cancelled") }
                ?: send(realtimeError("response_cancel_not_active", "Cancellation failed: no active response found."))
            "conversation.item.truncate" -> if (event.optString("item_id") !in items) {
                send(realtimeError("invalid_value", "Invalid value for 'item_id': no item with id '${event.optString("item_id")}'."))
            }
            "conversation.item.create" -> {
                val item = event.optJSONObject("item")
                    ?: return send(realtimeError("missing_required_parameter", "Missing required parameter: 'item'."))
                when (item.optString("type")) {
                    "function_call_output" -> {
                        val name = pendingCalls.remove(item.optString("call_id"))
                            ?: return send(realtimeError("invalid_value", "Tool call ID '${item.optString("call_id")}' not found in conversation."))
                        reply = toolReply(name, item.optString("output"))
                        toolRequest = null
                    }
                    // Context only (the duo peer's words): no response is asked for.
                    "message" -> if (reply == null && toolRequest == null) {
                        val context = item.optJSONArray("content")?.optJSONObject(0)?.optString("text").orEmpty()
                        reply = "Reçu : contexte de ${context.length} caractères."
                    }
                    else -> return send(realtimeError("invalid_value", "Invalid value for 'item.type': '${item.optString("type")}'."))
                }
                // No event acknowledges the created item here, while the service reports each
                // added item back to the client.
                items += item.optString("id").ifBlank { newId("item") }
            }
            else -> send(realtimeError("invalid_value", "Invalid value: '$type'. This stand-in accepts the client events of a realtime voice session."))
        }
    }

    private fun transcribe() {
        if (vad.lengthMs < 300) {
            log("voice: item $inputItem too short to transcribe (${vad.lengthMs.toLong()} ms)")
            send(realtimeEvent("conversation.item.input_audio_transcription.failed").put("item_id", inputItem).put("content_index", 0)
                .put("error", JSONObject().put("type", "transcription_error").put("code", "audio_unintelligible").put("message", "Audio could not be transcribed.")))
            reply = "Reçu : audio non transcrit."
            toolRequest = null
            return
        }
        val heard = Pcm.heard(vad.lengthMs)
        log("voice: item $inputItem heard \"$heard\"")
        send(realtimeEvent("conversation.item.input_audio_transcription.completed").put("item_id", inputItem).put("content_index", 0).put("transcript", heard))
        if (vad.lengthMs >= TOOL_CALL_SPEECH_MS) {
            toolRequest = heard
            reply = null
        } else {
            reply = "Reçu : $heard."
            toolRequest = null
        }
    }

    private fun startResponse() {
        val responseId = newId("resp")
        send(realtimeEvent("response.created").put("response", JSONObject().put("id", responseId).put("object", "realtime.response").put("status", "in_progress").put("output", JSONArray())))
        val request = toolRequest
        val text = reply ?: "Reçu : rien de nouveau."
        toolRequest = null
        reply = null
        // The stub calls read_codex_status with requestText whether or not the session declared
        // that function, where the service only calls tools given to it in the session or
        // response.
        if (request != null) {
            val callId = newId("call")
            val item = JSONObject().put("id", newId("item")).put("type", "function_call").put("status", "completed").put("name", TOOL)
                .put("call_id", callId).put("arguments", JSONObject().put("requestText", request).toString())
            pendingCalls[callId] = TOOL
            items += item.getString("id")
            log("voice: tool call $TOOL ($callId)")
            send(realtimeEvent("response.output_item.done").put("response_id", responseId).put("output_index", 0).put("item", item))
            send(done(responseId, "completed", null, item))
            return
        }
        val speaking = Speaking(responseId, text)
        active = speaking
        items += speaking.itemId
        log("voice: says \"$text\"")
        speaking.future = repeatEvery(STEP_MS) { step(speaking) }
    }

    private fun step(speaking: Speaking): Boolean {
        if (active !== speaking) return false
        if (speaking.offset < speaking.pcm.size) {
            val end = minOf(speaking.offset + CHUNK_BYTES, speaking.pcm.size)
            send(output("response.output_audio.delta", speaking).put("delta", Pcm.encode(speaking.pcm.copyOfRange(speaking.offset, end))))
            speaking.offset = end
        }
        if (speaking.word < speaking.words.size) {
            val delta = speaking.words[speaking.word] + if (speaking.word < speaking.words.size - 1) " " else ""
            send(output("response.output_audio_transcript.delta", speaking).put("delta", delta))
            speaking.word += 1
        }
        if (speaking.offset < speaking.pcm.size || speaking.word < speaking.words.size) return true
        finish(speaking, "completed", null)
        return false
    }

    private fun finish(speaking: Speaking, status: String, reason: String?) {
        if (active !== speaking) return
        active = null
        speaking.future.cancel(false)
        val item = speaking.item(if (status == "completed") "completed" else "incomplete")
        if (status == "completed") send(output("response.output_audio_transcript.done", speaking).put("transcript", speaking.text))
        send(realtimeEvent("response.output_item.done").put("response_id", speaking.responseId).put("output_index", 0).put("item", item))
        send(done(speaking.responseId, status, reason, item))
    }

    private fun output(type: String, speaking: Speaking) = realtimeEvent(type).put("response_id", speaking.responseId)
        .put("item_id", speaking.itemId).put("output_index", 0).put("content_index", 0)

    private fun done(responseId: String, status: String, reason: String?, item: JSONObject): JSONObject {
        val response = JSONObject().put("id", responseId).put("object", "realtime.response").put("status", status).put("output", JSONArray().put(item))
        reason?.let { response.put("status_details", JSONObject().put("type", status).put("reason", it)) }
        return realtimeEvent("response.done").put("response", response)
    }

    private companion object {
        const val RATE = 24_000
        const val TOOL = "read_codex_status"
        const val STEP_MS = 20L
        const val CHUNK_BYTES = 4_800
    }
}
