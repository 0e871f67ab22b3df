/*
 * Streams microphone audio to a realtime transcription websocket while saving the same PCM to a
 * cache file, and turns server events into a running transcript. start fetches a client secret and
 * opens the socket; onOpen then starts capture. The capture coroutine sends base64 chunks and
 * reports levels, and onMessage merges partial and completed items under lock. A dropped
 * connection is retried twice before the session is flagged as failed. stop commits the buffer,
 * waits briefly for a final transcript and wraps the PCM in a WAV file, while cancel tears
 * everything down and deletes the audio.
 */
package com.melvifen.codexnative.platform

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.core.content.ContextCompat
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.DictationSettings
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each absent field gets a default. An empty or missing languages array falls back to fr, ar and
 * en, and silenceMs is clamped to 800–8000, so 200 becomes 800.
 */
fun parseDictationSettings(root: JSONObject): DictationSettings {
    val settings = root.optJSONObject("settings") ?: JSONObject()
    return DictationSettings(
        available = root.optBoolean("available", false),
        realtimeModel = root.optString("realtimeModel", "gpt-live-transcribe"),
        languages = settings.parseStrings("languages").ifEmpty { listOf("fr", "ar", "en") },
        silenceMs = settings.optInt("silenceMs", 1_800).coerceIn(800, 8_000),
        correctionEnabled = settings.optBoolean("correctionEnabled", true),
        voiceCommandsEnabled = settings.optBoolean("voiceCommandsEnabled", false),
        fallbackEnabled = settings.optBoolean("fallbackEnabled", true),
        delay = settings.optString("delay", "low"),
        microphoneId = settings.optString("microphoneId"),
        logLevel = settings.optString("logLevel", "errors"),
        glossary = settings.parseStrings("glossary")
    )
}

// Trimmed, non-blank strings of the array under key; empty when the key is absent.
private fun JSONObject.parseStrings(key: String) =
    optJSONArray(key)?.let { values ->
        buildList {
            repeat(values.length()) { index ->
                values.optString(index).trim().takeIf(String::isNotBlank)?.let(::add)
            }
        }
    }.orEmpty()

/**
 * Writes the fields that parseDictationSettings reads from the nested settings object; available
 * and realtimeModel are left out.
 */
fun DictationSettings.toJson() = JSONObject()
    .put("languages", JSONArray(languages))
    .put("silenceMs", silenceMs)
    .put("correctionEnabled", correctionEnabled)
    .put("voiceCommandsEnabled", voiceCommandsEnabled)
    .put("fallbackEnabled", fallbackEnabled)
    .put("delay", delay)
    .put("microphoneId", microphoneId)
    .put("logLevel", logLevel)
    .put("glossary", JSONArray(glossary))

/**
 * Every callback reaches the caller on the main thread through main.post. start refuses to run
 * while a dictation is already active.
 */
class RealtimeDictation(
    context: Context,
    private val api: ConsoleApi,
    private val settings: DictationSettings,
    private val onTranscript: (String) -> Unit,
    private val onStatus: (String) -> Unit,
    private val onLevel: (Float) -> Unit,
    private val onCancelRequested: () -> Unit,
) {
    private val appContext = context.applicationContext
    // SupervisorJob keeps a failing reconnect or capture coroutine from cancelling the other
    // coroutines.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    // Guards order, partial and completed, which socket callbacks write and stop reads.
    private val lock = Any()
    // Holds item ids in the order they first arrived, and transcriptLocked walks this list, so the
    // text follows arrival order, not completion order.
    private val order = mutableListOf<String>()
    private val partial = linkedMapOf<String, String>()
    private val completed = linkedMapOf<String, String>()

    private var recorder: AudioRecord? = null
    private var socket: WebSocket? = null
    private var captureJob: Job? = null
    private var pcmOutput: FileOutputStream? = null
    private var pcmFile: File? = null
    // Counts reconnect attempts in the current session; onFailure caps it at two.
    private var retries = 0

    @Volatile private var running = false
    @Volatile private var stopping = false
    @Volatile private var realtimeFailed = false
    @Volatile private var speechActive = false
    // stop compares this count with its value at stop time to tell whether a final transcript has
    // arrived since.
    @Volatile private var completedEvents = 0

    // Resets all per-session state and returns once the socket is requested; capture only begins
    // when onOpen fires.
    suspend fun start() {
        if (running) error("Une dictée est déjà active.")
        synchronized(lock) {
            order.clear()
            partial.clear()
            completed.clear()
        }
        retries = 0
        realtimeFailed = false
        stopping = false
        speechActive = false
        completedEvents = 0
        // The raw audio is kept on disk so a fallback transcription can still use it when the
        // realtime path fails.
        pcmFile = File.createTempFile("codex-realtime-", ".pcm", appContext.cacheDir)
        pcmOutput = FileOutputStream(pcmFile)
        running = true
        postStatus("Connexion à gpt-live-transcribe…")
        try {
            connect()
        } catch (error: Exception) {
            running = false
            cleanupAudio(deleteFile = true)
            throw error
        }
    }

    // Each call fetches a fresh client secret, so a reconnect never reuses an old one. A secret
    // without the ek_ prefix, or a URL outside the expected wss host, is rejected before any
    // socket opens.
    private suspend fun connect() {
        val session = api.dictationClientSecret()
        val secret = session.optString("value")
        val url = session.optString("websocketUrl")
        if (!secret.startsWith("ek_") || !url.startsWith("wss://api.openai.com/")) {
            throw IOException("Session de dictée invalide.")
        }
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $secret")
            .build()
        // The capture loop reads socket on every chunk, so after a reconnect the audio follows the
        // newest connection.
        socket = api.client.newWebSocket(request, listener)
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A dictation stopped or cancelled while connecting opens no microphone.
            if (!running || stopping) return
            socket = webSocket
            postStatus(if (retries > 0) "Reconnecté — dictée en direct." else "J’écoute…")
            // On a reconnect the existing capture coroutine keeps running and simply sends to the
            // new socket.
            if (captureJob == null) startCapture()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames that are not JSON are ignored.
            val event = runCatching { JSONObject(text) }.getOrNull() ?: return
            val type = event.optString("type")
            val itemId = event.optString("item_id")
            when (type) {
                "input_audio_buffer.speech_started" -> {
                    speechActive = true
                    postStatus("Parole détectée…")
                }
                "input_audio_buffer.speech_stopped" -> {
                    speechActive = false
                    postStatus("Pause détectée; la dictée reste ouverte.")
                }
                "conversation.item.input_audio_transcription.delta" -> {
                    synchronized(lock) {
                        if (itemId.isNotBlank()) {
                            if (itemId !in order) order += itemId
                            // Deltas for an item are concatenated until its completed event
                            // replaces them.
                            partial[itemId] = (partial[itemId] ?: "") + event.optString("delta")
                            postTranscript(transcriptLocked())
                        }
                    }
                }
                "conversation.item.input_audio_transcription.completed" -> {
                    synchronized(lock) {
                        completedEvents += 1
                        speechActive = false
                        // This return leaves both the lock and the handler, so an event with a
                        // blank item id only counts toward completedEvents.
                        if (itemId.isBlank()) return
                        if (itemId !in order) order += itemId
                        val rawTranscript = event.optString("transcript").trim()
                        // A recognized phrase becomes its mapped text or a marker; with commands
                        // turned off, the raw text is kept.
                        val command = if (settings.voiceCommandsEnabled) voiceCommand(rawTranscript) else null
                        if (command == CANCEL) {
                            main.post { onCancelRequested() }
                            return
                        }
                        if (command == DELETE_WORD || command == DELETE_SENTENCE) {
                            order.remove(itemId)
                            partial.remove(itemId)
                            // The command item itself is dropped first, and the edit then applies
                            // to the latest item that has non-blank completed text.
                            val targetId = order.asReversed().firstOrNull { completed[it].orEmpty().isNotBlank() }
                            if (targetId != null) {
                                val existing = completed[targetId].orEmpty()
                                completed[targetId] = if (command == DELETE_WORD) {
                                    // Removes the last word and the spaces around it, so "je pars
                                    // demain" becomes "je pars".
                                    existing.replace(Regex("\\s*\\S+\\s*$"), "")
                                } else {
                                    // Cuts from the last sentence mark, inclusive, or from the
                                    // start to the end, so "Il pleut. Je sors" becomes "Il pleut".
                                    existing.replace(Regex("(?:^|[.!?…]\\s*)[^.!?…]*$"), "")
                                }.trimEnd()
                            }
                            postTranscript(transcriptLocked())
                            return
                        }
                        // A command such as "virgule" stores "," in place of the spoken word, and
                        // transcriptLocked then attaches it to the previous item.
                        completed[itemId] = command ?: rawTranscript
                        partial.remove(itemId)
                        postTranscript(transcriptLocked())
                    }
                }
                "error" -> {
                    // An error event only sets the failure flag; the socket and capture stay open.
                    realtimeFailed = true
                    postStatus("Erreur Realtime; l’audio est conservé pour le secours officiel.")
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
            // Failures that arrive after stop or cancel are expected closings and are ignored.
            if (!running || stopping) return
            socket = null
            // On the third failure the session is marked failed, and from then on capture keeps
            // writing to the file only, because socket stays null.
            if (retries >= 2) {
                realtimeFailed = true
                postStatus("Connexion perdue; secours officiel à l’arrêt.")
                return
            }
            retries += 1
            postStatus("Reconnexion $retries/2…")
            scope.launch {
                // The backoff grows with each attempt: 400 ms before the first retry and 800 ms
                // before the second.
                delay(retries * 400L)
                // If the last retry cannot even fetch a session, no further onFailure will arrive,
                // so the failure flag is set here instead.
                runCatching { connect() }.onFailure { if (retries >= 2) realtimeFailed = true }
            }
        }

        // The server ends the session by closing the socket normally (its time limit); only
        // onClosing is called, and it is handled as a lost connection.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) =
            onFailure(webSocket, IOException(reason), null)
    }

    // Each setup failure below sets realtimeFailed and returns without recording, while the socket
    // stays open.
    private fun startCapture() {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            realtimeFailed = true
            postStatus("La permission microphone a été refusée.")
            return
        }
        val minimum = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minimum <= 0) {
            realtimeFailed = true
            postStatus("Le microphone ne fournit pas le format 24 kHz requis.")
            return
        }
        val audio = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            (minimum * 2).coerceAtLeast(SAMPLE_RATE / 5),
        )
        if (audio.state != AudioRecord.STATE_INITIALIZED) {
            audio.release()
            realtimeFailed = true
            postStatus("Microphone indisponible.")
            return
        }
        recorder = audio
        // Each audio effect is optional; if a device lacks one or fails to create it, recording
        // goes on without it.
        runCatching {
            if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(audio.audioSessionId)?.setEnabled(true)
        }
        runCatching {
            if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(audio.audioSessionId)?.setEnabled(true)
        }
        runCatching {
            if (AutomaticGainControl.isAvailable()) AutomaticGainControl.create(audio.audioSessionId)?.setEnabled(true)
        }
        audio.startRecording()
        captureJob = scope.launch {
            // Each read chunk is at least 2400 bytes, or 50 ms of audio, rounded down to an even
            // byte count so no sample is split.
            val buffer = ByteArray(minimum.coerceAtLeast(SAMPLE_RATE / 10) / 2 * 2)
            while (running && !stopping) {
                val count = audio.read(buffer, 0, buffer.size)
                if (count > 0) {
                    // Audio reaches the file even while socket is null between reconnects, so the
                    // WAV keeps the whole dictation.
                    pcmOutput?.write(buffer, 0, count)
                    socket?.send(JSONObject().put("type", "input_audio_buffer.append").put(
                        "audio",
                        Base64.encodeToString(buffer.copyOf(count), Base64.NO_WRAP),
                    ).toString())
                    var sum = 0.0
                    var index = 0
                    while (index + 1 < count) {
                        // Reads a little-endian sample: the high byte keeps its sign and the low
                        // byte is masked to unsigned.
                        val sample = ((buffer[index + 1].toInt() shl 8) or (buffer[index].toInt() and 0xff)).toShort().toDouble()
                        sum += sample * sample
                        index += 2
                    }
                    val level = if (count > 1) {
                        // Gives the RMS as a fraction of full scale; an RMS of 3641 gives about
                        // 0.111, which the 4.5 gain below turns into 0.5.
                        sqrt(sum / (count / 2)) / 32768.0
                    } else {
                        0.0
                    }
                    main.post { onLevel((level * 4.5).coerceIn(0.0, 1.0).toFloat()) }
                }
            }
        }
    }

    // Capture stops and the file is closed before the commit is sent, so nothing is appended after
    // the commit and buildWav reads the final file length.
    suspend fun stop(): RealtimeDictationResult {
        if (!running) return RealtimeDictationResult("", null, true)
        stopping = true
        // stop only waits for a final transcript when speech is still in progress at stop time.
        val heardSpeech = speechActive
        val eventsBeforeStop = completedEvents
        recorder?.let { runCatching { it.stop() } }
        captureJob?.cancelAndJoin()
        captureJob = null
        recorder?.release()
        recorder = null
        pcmOutput?.flush()
        pcmOutput?.close()
        pcmOutput = null
        socket?.send(JSONObject().put("type", "input_audio_buffer.commit").toString())
        // The first pause already counts toward the 4 s wait for the final transcript.
        var waited = 250L
        delay(250)
        // Polls every 250 ms until a new completed event arrives, for at most 4000 ms counting the
        // first pause.
        while (heardSpeech && completedEvents <= eventsBeforeStop && waited < 4_000) {
            delay(250)
            waited += 250
        }
        val text = synchronized(lock) { transcriptLocked() }
        socket?.close(1000, "dictation-complete")
        socket = null
        // running is cleared only after the wait, so events that arrive during the wait still
        // update the transcript.
        running = false
        stopping = false
        main.post { onLevel(0f) }
        val wav = withContext(Dispatchers.IO) { buildWav() }
        // Fallback is requested when any part of the realtime path failed or nothing was
        // transcribed.
        return RealtimeDictationResult(text, wav, realtimeFailed || text.isBlank())
    }

    // Can run even while connecting: clearing running first makes a pending onOpen skip capture,
    // and the audio file is deleted rather than returned.
    fun cancel() {
        running = false
        stopping = true
        socket?.cancel()
        socket = null
        captureJob?.cancel()
        captureJob = null
        recorder?.let {
            runCatching { it.stop() }
            it.release()
        }
        recorder = null
        cleanupAudio(deleteFile = true)
        main.post { onLevel(0f) }
    }

    // For each item, completed text wins over partial text. Spaces before punctuation are removed,
    // so "Bonjour" followed by "," gives "Bonjour,".
    private fun transcriptLocked(): String = order
        .mapNotNull { id -> completed[id] ?: partial[id] }
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .replace(Regex("\\s+([,.;!?…:])"), "$1")
        .trim()

    // Matches only a whole utterance, ignoring case and surrounding spaces; a command inside a
    // longer sentence stays plain text.
    private fun voiceCommand(text: String): String? = when (text.trim().lowercase(Locale.ROOT)) {
        "nouvelle ligne" -> "\n"
        "nouveau paragraphe" -> "\n\n"
        "virgule" -> ","
        "point" -> "."
        "deux-points" -> ":"
        "ouvrir les guillemets" -> "« "
        "fermer les guillemets" -> " »"
        "effacer le dernier mot" -> DELETE_WORD
        "effacer la dernière phrase" -> DELETE_SENTENCE
        "annuler la dictée" -> CANCEL
        else -> null
    }

    // Returns null and deletes the file when fewer than 2 PCM bytes were recorded. Otherwise it
    // writes a new WAV file next to it and deletes the raw PCM.
    private fun buildWav(): File? {
        val source = pcmFile ?: return null
        if (!source.isFile || source.length() < 2) {
            source.delete()
            return null
        }
        val output = File(appContext.cacheDir, "codex-dictee-${System.currentTimeMillis()}.wav")
        FileOutputStream(output).use { wav ->
            writeWavHeader(wav, source.length())
            source.inputStream().use { pcm -> pcm.copyTo(wav) }
        }
        source.delete()
        pcmFile = null
        return output
    }

    private fun cleanupAudio(deleteFile: Boolean) {
        runCatching { pcmOutput?.close() }
        pcmOutput = null
        if (deleteFile) pcmFile?.delete()
        pcmFile = null
    }

    // Writes a 44-byte header with each number in little-endian order. The RIFF size is 36 plus
    // the data bytes, followed by PCM format 1, one channel, 24 kHz, 48000 bytes per second,
    // 2-byte frames and 16 bits per sample.
    private fun writeWavHeader(output: FileOutputStream, pcmBytes: Long) {
        fun ascii(value: String) = output.write(value.toByteArray(Charsets.US_ASCII))
        fun le(value: Long, size: Int) = output.write(ByteArray(size) { ((value shr (8 * it)) and 0xff).toByte() })
        ascii("RIFF")
        le(36 + pcmBytes, 4)
        ascii("WAVEfmt ")
        le(16, 4)
        le(1, 2)
        le(1, 2)
        le(SAMPLE_RATE.toLong(), 4)
        le((SAMPLE_RATE * 2).toLong(), 4)
        le(2, 2)
        le(16, 2)
        ascii("data")
        le(pcmBytes, 4)
    }

    private fun postTranscript(text: String) = main.post { onTranscript(text) }

    private fun postStatus(text: String) = main.post { onStatus(text) }

    companion object {
        /**
         * Capture and the WAV header both use this rate, so they have to change together.
         */
        private const val SAMPLE_RATE = 24_000
        /**
         * These markers come back from voiceCommand and are acted on right away; none of them is
         * ever stored as transcript text.
         */
        private const val CANCEL = "__cancel__"
        private const val DELETE_WORD = "__delete_word__"
        private const val DELETE_SENTENCE = "__delete_sentence__"
    }
}
