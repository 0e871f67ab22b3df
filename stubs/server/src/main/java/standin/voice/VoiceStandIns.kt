package standin.voice

import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONObject

/**
 * Stand-in (a small working substitute for outside code) for the realtime voice services the app
 * talks to over WebSockets: OpenAI Realtime transcription (RealtimeTranscriptionStandIn.kt),
 * OpenAI Realtime speech-to-speech (RealtimeConversationStandIn.kt) and Gemini Live
 * (GeminiLiveStandIn.kt). It answers from what it receives and does no speech recognition.
 *
 * This file is the entry point the console stand-in calls: mint() answers the console's three
 * minting endpoints and keeps the minted secrets; dispatch() answers every request for
 * api.openai.com and generativelanguage.googleapis.com and opens a socket only with a secret it
 * minted. It also holds the audio helpers the three services share, and their socket base, which
 * ends each session at its maximum length.
 */
class VoiceStandIns {
    private class Minted(val kind: String, val url: String, val model: String, val expiresAtMs: Long)

    private val minted = ConcurrentHashMap<String, Minted>()
    private val random = SecureRandom()

    /** JSON body (a String) that the console endpoint answers; kind is "dictation" (POST /api/v2/dictation/client-secret), "voice" (POST /api/v2/voice/client-secret) or "gemini" (POST /api/v2/gemini-live/client-token); requestBody is the body the app sent. */
    fun mint(kind: String, requestBody: String): String {
        val request = runCatching { JSONObject(requestBody) }.getOrDefault(JSONObject())
        val expires = System.currentTimeMillis() + SECRET_TTL_MS
        val (value, grant) = when (kind) {
            "dictation" -> "ek_${hex(24)}" to Minted(kind, "wss://$OPENAI_HOST$REALTIME_PATH?intent=transcription", "", expires)
            "voice" -> "ek_${hex(24)}" to Minted(kind, "wss://$OPENAI_HOST$REALTIME_PATH", "", expires)
            "gemini" -> "auth_tokens/${hex(24)}" to Minted(kind, "wss://$GEMINI_HOST$GEMINI_PATH", GEMINI_MODEL, expires)
            else -> throw IllegalArgumentException("unknown voice secret kind: $kind")
        }
        minted[value] = grant
        log("minted a $kind secret (session ${request.optString("sessionId", "-")}, mode ${request.optString("voiceMode", "-")})")
        val body = JSONObject().put("value", value).put("websocketUrl", grant.url)
        if (kind == "gemini") body.put("model", grant.model)
        return body.toString()
    }

    /** Answers every request whose Host is api.openai.com or generativelanguage.googleapis.com (WebSocket upgrades: MockResponse().withWebSocketUpgrade(listener)). */
    fun dispatch(request: RecordedRequest): MockResponse {
        val host = (request.getHeader("Host") ?: request.getHeader(":authority")).orEmpty().substringBefore(':').lowercase(Locale.ROOT)
        val target = request.path.orEmpty()
        val path = target.substringBefore('?')
        val upgrade = request.method == "GET" && request.getHeader("Upgrade").equals("websocket", ignoreCase = true)
        return when {
            host == OPENAI_HOST && path == REALTIME_PATH && upgrade -> {
                val secret = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ").trim()
                val grant = valid(secret) { it.kind != "gemini" && it.url == "wss://$OPENAI_HOST$target" }
                    ?: return openAiError(401, "invalid_api_key", "Incorrect API key provided.")
                log("OpenAI Realtime ${grant.kind} socket opened")
                MockResponse().withWebSocketUpgrade(
                    if (grant.kind == "dictation") RealtimeTranscriptionStandIn() else RealtimeConversationStandIn(),
                )
            }
            host == OPENAI_HOST -> openAiError(404, "not_found", "Invalid URL (${request.method} $path)")
            host == GEMINI_HOST && path == GEMINI_PATH && upgrade -> {
                val token = request.requestUrl?.queryParameter("access_token").orEmpty()
                val grant = valid(token) { it.kind == "gemini" }
                    ?: return googleError(401, "UNAUTHENTICATED", "Request had invalid authentication credentials.")
                // An ephemeral Gemini token opens one session only.
                minted.remove(token)
                log("Gemini Live socket opened")
                MockResponse().withWebSocketUpgrade(GeminiLiveStandIn(grant.model))
            }
            host == GEMINI_HOST -> googleError(404, "NOT_FOUND", "Method not found.")
            else -> MockResponse().setResponseCode(421)
        }
    }

    private fun valid(secret: String, accepts: (Minted) -> Boolean): Minted? =
        minted[secret]?.takeIf { accepts(it) && it.expiresAtMs > System.currentTimeMillis() }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun openAiError(code: Int, errorCode: String, message: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(JSONObject().put("error", JSONObject().put("type", "invalid_request_error").put("code", errorCode).put("message", message).put("param", JSONObject.NULL)).toString())

    private fun googleError(code: Int, status: String, message: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(JSONObject().put("error", JSONObject().put("code", code).put("message", message).put("status", status)).toString())

    private companion object {
        const val OPENAI_HOST = "api.openai.com"
        const val GEMINI_HOST = "generativelanguage.googleapis.com"
        const val REALTIME_PATH = "/v1/realtime"
        const val GEMINI_PATH = "/ws/google.ai.generativelanguage.v1alpha.GenerativeService.BidiGenerateContentConstrained"
        const val GEMINI_MODEL = "models/gemini-live-standin"
        const val SECRET_TTL_MS = 10 * 60_000L
    }
}

/** Speech the stand-ins "heard" after this many ms of one utterance becomes a tool call. */
internal const val TOOL_CALL_SPEECH_MS = 2_000.0

internal fun log(line: String) = println("[voice stand-in] $line")

private val ids = AtomicLong()

internal fun newId(prefix: String) = "${prefix}_standin_%06d".format(ids.incrementAndGet())

/** The spoken answer to a tool result: its state when it has one, else the start of the result. */
internal fun toolReply(name: String, result: String): String {
    val state = runCatching { JSONObject(result).optString("state") }.getOrDefault("")
    return if (state.isNotBlank()) "Outil $name : état $state." else "Outil $name : ${result.take(120)}."
}

/** An OpenAI Realtime server event. */
internal fun realtimeEvent(type: String): JSONObject = JSONObject().put("type", type).put("event_id", newId("event"))

/** An OpenAI Realtime error event; the clients read its type (dictation) and error.message (voice). */
internal fun realtimeError(code: String, message: String): JSONObject = realtimeEvent("error").put(
    "error",
    JSONObject().put("type", "invalid_request_error").put("code", code).put("message", message).put("param", JSONObject.NULL),
)

/** PCM16 little-endian mono helpers: decoding, energy, duration and a generated "voice". */
internal object Pcm {
    fun decode(base64: String): ByteArray? = runCatching { Base64.getDecoder().decode(base64) }.getOrNull()

    fun encode(pcm: ByteArray): String = Base64.getEncoder().encodeToString(pcm)

    /** RMS over the chunk, 0..1 of full scale. */
    fun rms(pcm: ByteArray): Double {
        var sum = 0.0
        var index = 0
        while (index + 1 < pcm.size) {
            val sample = ((pcm[index + 1].toInt() shl 8) or (pcm[index].toInt() and 0xff)).toShort().toDouble()
            sum += sample * sample
            index += 2
        }
        return if (pcm.size < 2) 0.0 else sqrt(sum / (pcm.size / 2)) / 32768.0
    }

    fun ms(bytes: Int, rate: Int) = bytes / 2 * 1000.0 / rate

    /** A voiced tone, about 55 ms per character of the text it stands for (0.5 to 6 s). */
    fun speech(text: String, rate: Int): ByteArray {
        val samples = rate * text.length.times(55).coerceIn(500, 6_000) / 1000
        val out = ByteArray(samples * 2)
        for (i in 0 until samples) {
            val t = i.toDouble() / rate
            val syllables = 0.5 - 0.5 * cos(2 * PI * 4 * t)
            val value = (6_000 * syllables * (sin(2 * PI * 180 * t) + 0.4 * sin(2 * PI * 360 * t))).toInt()
            out[i * 2] = (value and 0xff).toByte()
            out[i * 2 + 1] = ((value shr 8) and 0xff).toByte()
        }
        return out
    }

    /** What was heard, told by its length: "1,8 s de parole reçue". */
    fun heard(ms: Double) = String.format(Locale.FRANCE, "%.1f s de parole reçue", ms / 1000)
}

/** Speech start and stop from the energy of the received audio; no recognition. */
internal class EnergyVad(var threshold: Double = 0.025, var silenceMs: Double = 500.0) {
    var speaking = false
        private set
    private var positionMs = 0.0
    var startMs = 0.0
        private set
    var endMs = 0.0
        private set
    private var quietMs = 0.0
    /** Audio received since the last reset or end of an utterance. */
    var bufferedMs = 0.0
        private set

    /** The utterance's length, from its first loud chunk to its last. */
    val lengthMs get() = endMs - startMs

    /** Position in ms of all audio received on the socket. */
    val nowMs get() = positionMs

    /** Feeds one chunk; returns STARTED, STOPPED or null. */
    fun feed(pcm: ByteArray, rate: Int): String? {
        val duration = Pcm.ms(pcm.size, rate)
        val loud = Pcm.rms(pcm) >= threshold
        positionMs += duration
        bufferedMs += duration
        if (!speaking) {
            if (!loud) return null
            speaking = true
            startMs = positionMs - duration
            quietMs = 0.0
            return STARTED
        }
        quietMs = if (loud) 0.0 else quietMs + duration
        if (quietMs < silenceMs) return null
        end()
        return STOPPED
    }

    /** Ends the utterance now (a commit or an end of stream). */
    fun end() {
        speaking = false
        endMs = positionMs - quietMs
        bufferedMs = 0.0
    }

    fun reset() {
        speaking = false
        quietMs = 0.0
        bufferedMs = 0.0
    }

    companion object {
        const val STARTED = "started"
        const val STOPPED = "stopped"
    }
}

/** One socket of a stand-in: its messages are handled one at a time on its own worker thread. */
internal abstract class StandInSocket(private val binary: Boolean = false) : WebSocketListener() {
    protected val worker: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, "voice-stand-in").apply { isDaemon = true } }
    protected lateinit var socket: WebSocket

    override fun onOpen(webSocket: WebSocket, response: Response) {
        socket = webSocket
        // Like the services, a session that reaches its maximum length (60 minutes, or the system
        // property standin.voiceSessionMs) is ended by closing the socket normally.
        val limitMs = System.getProperty("standin.voiceSessionMs")?.toLongOrNull() ?: 60 * 60_000L
        worker.schedule({
            log("${javaClass.simpleName}: session limit reached")
            webSocket.close(1000, "Session maximum duration reached.")
        }, limitMs, TimeUnit.MILLISECONDS)
    }

    override fun onMessage(webSocket: WebSocket, text: String) = onWorker { handle(text) }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onWorker { handle(bytes.utf8()) }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
        worker.shutdownNow()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        worker.shutdownNow()
    }

    protected abstract fun handle(text: String)

    protected fun send(message: JSONObject) {
        if (binary) socket.send(message.toString().encodeUtf8()) else socket.send(message.toString())
    }

    protected fun onWorker(task: () -> Unit) {
        runCatching { worker.execute { runCatching(task).onFailure { log("${javaClass.simpleName}: $it") } } }
    }

    /** Runs step every ms on the worker until it returns false or the future is cancelled. */
    protected fun repeatEvery(ms: Long, step: () -> Boolean): ScheduledFuture<*> {
        lateinit var future: ScheduledFuture<*>
        future = worker.scheduleWithFixedDelay({ if (!step()) future.cancel(false) }, ms, ms, TimeUnit.MILLISECONDS)
        return future
    }
}
