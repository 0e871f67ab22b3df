package standin.voice

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in (a small working substitute for outside code) for the Gemini Live service that
 * platform/GeminiLiveConversation talks to. It answers from what it receives and does no speech
 * recognition: activity start and end come from the energy of the received audio, the input
 * transcription says how long the utterance was, and the model turn is a generated tone (PCM16
 * 24 kHz) with an output transcription saying what it answers. An utterance of 2 s or more, or a
 * text turn that names Codex, becomes a toolCall of a declared function (read_codex_status when
 * declared) that the client runs through ConsoleApi.voiceTool; the toolResponse it sends back is
 * spoken in the next model turn.
 *
 * Reads: setup (model, realtimeInputConfig, transcription configs, responseModalities, tools),
 * realtimeInput {audio | audioStreamEnd}, clientContent {turns, turnComplete}, toolResponse.
 * Sends (as binary frames, like the service): setupComplete, serverContent {interrupted,
 * inputTranscription, outputTranscription, modelTurn, turnComplete}, toolCall and
 * toolCallCancellation. Errors close the socket with a code and a reason, as the service does.
 */
internal class GeminiLiveStandIn(private val model: String) : StandInSocket(binary = true) {
    private inner class Turn(val text: String) {
        val pcm = if (audioOut) Pcm.speech(text, 24_000) else ByteArray(0)
        val words = text.split(' ')
        var offset = 0
        var word = 0
        lateinit var future: ScheduledFuture<*>
    }

    private var ready = false
    private var closed = false
    private val vad = EnergyVad()
    private var detect = true
    private var interrupts = true
    private var transcribeInput = false
    private var transcribeOutput = false
    private var audioOut = true
    private var tool: String? = null
    private var toolParameter: String? = null
    private val pendingCalls = mutableMapOf<String, String>()
    private var turn: Turn? = null
    /** The model's next answer, while it is being prepared or waits for the current turn. */
    private var next: ScheduledFuture<*>? = null
    private var queued: (() -> Unit)? = null

    override fun handle(text: String) {
        if (closed) return
        val message = runCatching { JSONObject(text) }.getOrNull() ?: return close(1007, "Invalid JSON payload received.")
        if (!ready) return setup(message.optJSONObject("setup"))
        message.optJSONObject("realtimeInput")?.let { return realtimeInput(it) }
        message.optJSONObject("clientContent")?.let { return clientContent(it) }
        message.optJSONObject("toolResponse")?.let { return toolResponse(it) }
        close(1007, "Invalid JSON payload received. Unknown name \"${message.keys().asSequence().firstOrNull()}\".")
    }

    private fun setup(setup: JSONObject?) {
        if (setup == null) return close(1007, "The first message must be a setup message.")
        if (setup.optString("model") != model) return close(1008, "The model is not allowed by this token.")
        val input = setup.optJSONObject("realtimeInputConfig")
        val detection = input?.optJSONObject("automaticActivityDetection")
        detect = detection?.optBoolean("disabled", false) != true
        vad.threshold = if (detection?.optString("startOfSpeechSensitivity") == "START_SENSITIVITY_LOW") 0.04 else 0.02
        vad.silenceMs = detection?.optDouble("silenceDurationMs", 500.0) ?: 500.0
        interrupts = input?.optString("activityHandling") != "NO_INTERRUPTION"
        transcribeInput = setup.has("inputAudioTranscription")
        transcribeOutput = setup.has("outputAudioTranscription")
        audioOut = setup.optJSONObject("generationConfig")?.optJSONArray("responseModalities")?.toString()?.contains("AUDIO") ?: true
        val declarations = buildList {
            val tools = setup.optJSONArray("tools") ?: JSONArray()
            for (i in 0 until tools.length()) {
                val functions = tools.optJSONObject(i)?.optJSONArray("functionDeclarations") ?: continue
                for (j in 0 until functions.length()) functions.optJSONObject(j)?.let(::add)
            }
        }
        val declared = declarations.firstOrNull { it.optString("name") == "read_codex_status" } ?: declarations.firstOrNull()
        tool = declared?.optString("name")
        toolParameter = declared?.optJSONObject("parameters")?.optJSONArray("required")?.optString(0)?.takeIf { it.isNotBlank() }
        ready = true
        log("gemini: setup for $model (${declarations.size} functions declared)")
        send(JSONObject().put("setupComplete", JSONObject()))
    }

    private fun realtimeInput(input: JSONObject) {
        input.optJSONObject("audio")?.let { audio ->
            val rate = Regex("rate=(\\d+)").find(audio.optString("mimeType"))?.groupValues?.get(1)?.toIntOrNull() ?: 16_000
            val pcm = Pcm.decode(audio.optString("data")) ?: return close(1007, "Invalid value at 'realtime_input.audio.data'.")
            if (detect) {
                when (vad.feed(pcm, rate)) {
                    EnergyVad.STARTED -> activityStart()
                    EnergyVad.STOPPED -> activityEnd()
                }
            }
        }
        if (input.optBoolean("audioStreamEnd") && vad.speaking) {
            vad.end()
            activityEnd()
        }
    }

    private fun activityStart() {
        if (!interrupts) return
        next?.cancel(false)
        next = null
        queued = null
        turn?.let {
            stop(it)
            send(serverContent(JSONObject().put("interrupted", true)))
        }
        if (pendingCalls.isNotEmpty()) {
            send(JSONObject().put("toolCallCancellation", JSONObject().put("ids", JSONArray(pendingCalls.keys))))
            pendingCalls.clear()
        }
    }

    private fun activityEnd() {
        val heard = Pcm.heard(vad.lengthMs)
        log("gemini: heard \"$heard\"")
        if (transcribeInput) send(serverContent(JSONObject().put("inputTranscription", JSONObject().put("text", heard))))
        val callTool = vad.lengthMs >= TOOL_CALL_SPEECH_MS
        answer { if (callTool && tool != null) callTool(heard) else speak("Reçu : $heard.") }
    }

    private fun clientContent(content: JSONObject) {
        val turns = content.optJSONArray("turns") ?: JSONArray()
        val text = buildList {
            for (i in 0 until turns.length()) {
                val parts = turns.optJSONObject(i)?.optJSONArray("parts") ?: continue
                for (j in 0 until parts.length()) parts.optJSONObject(j)?.optString("text")?.takeIf { it.isNotBlank() }?.let(::add)
            }
        }.joinToString(" ")
        // Without turnComplete the turns are only context.
        if (!content.optBoolean("turnComplete")) return
        turn?.let {
            stop(it)
            send(serverContent(JSONObject().put("interrupted", true)))
        }
        log("gemini: read ${text.length} characters of text")
        val callTool = text.contains("codex", ignoreCase = true)
        answer { if (callTool && tool != null) callTool(text) else speak("Reçu : ${text.length} caractères de texte.") }
    }

    private fun toolResponse(response: JSONObject) {
        val responses = response.optJSONArray("functionResponses") ?: JSONArray()
        var name = ""
        var result: JSONObject? = null
        for (i in 0 until responses.length()) {
            val item = responses.optJSONObject(i) ?: continue
            // A late answer to a cancelled call is ignored.
            name = pendingCalls.remove(item.optString("id")) ?: continue
            result = item.optJSONObject("response")
        }
        val answered = result ?: return
        if (pendingCalls.isEmpty()) answer { speak(toolReply(name, (answered.optJSONObject("result") ?: answered).toString())) }
    }

    /** The model answers after a short while, or after the turn it is still speaking. */
    private fun answer(start: () -> Unit) {
        if (turn != null) {
            queued = start
            return
        }
        next?.cancel(false)
        next = worker.schedule({
            next = null
            start()
        }, THINK_MS, TimeUnit.MILLISECONDS)
    }

    private fun callTool(request: String) {
        val name = tool ?: return
        val id = newId("call")
        pendingCalls[id] = name
        val args = toolParameter?.let { JSONObject().put(it, request) } ?: JSONObject()
        log("gemini: tool call $name ($id)")
        send(JSONObject().put("toolCall", JSONObject().put("functionCalls", JSONArray().put(JSONObject().put("id", id).put("name", name).put("args", args)))))
    }

    private fun speak(text: String) {
        val speaking = Turn(text)
        turn = speaking
        log("gemini: says \"$text\"")
        speaking.future = repeatEvery(STEP_MS) { step(speaking) }
    }

    private fun step(speaking: Turn): Boolean {
        if (turn !== speaking) return false
        if (speaking.offset < speaking.pcm.size) {
            val end = minOf(speaking.offset + CHUNK_BYTES, speaking.pcm.size)
            val data = JSONObject().put("mimeType", "audio/pcm;rate=24000").put("data", Pcm.encode(speaking.pcm.copyOfRange(speaking.offset, end)))
            send(serverContent(JSONObject().put("modelTurn", JSONObject().put("parts", JSONArray().put(JSONObject().put("inlineData", data))))))
            speaking.offset = end
        }
        if (speaking.word < speaking.words.size) {
            val piece = speaking.words[speaking.word] + if (speaking.word < speaking.words.size - 1) " " else ""
            if (transcribeOutput) send(serverContent(JSONObject().put("outputTranscription", JSONObject().put("text", piece))))
            if (!audioOut) send(serverContent(JSONObject().put("modelTurn", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", piece))))))
            speaking.word += 1
        }
        if (speaking.offset < speaking.pcm.size || speaking.word < speaking.words.size) return true
        turn = null
        send(serverContent(JSONObject().put("turnComplete", true)))
        queued?.let {
            queued = null
            answer(it)
        }
        return false
    }

    private fun stop(speaking: Turn) {
        speaking.future.cancel(false)
        turn = null
    }

    private fun serverContent(content: JSONObject) = JSONObject().put("serverContent", content)

    private fun close(code: Int, reason: String) {
        log("gemini: closing ($code $reason)")
        closed = true
        socket.close(code, reason.take(120))
    }

    private companion object {
        const val STEP_MS = 20L
        const val CHUNK_BYTES = 4_800
        const val THINK_MS = 400L
    }
}
