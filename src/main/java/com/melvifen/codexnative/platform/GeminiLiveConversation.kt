/*
 * Runs a full-duplex voice session with a live speech model over an OkHttp WebSocket. start
 * fetches a short-lived token through ConsoleApi and opens the socket, and the listener sends a
 * setup message. Once the server answers setupComplete, a 24 kHz AudioTrack writer starts, and
 * unless input is external, a microphone loop starts too; that loop streams 16 kHz PCM upward.
 * Server messages feed transcripts, model audio, tool calls and turn completion back through the
 * constructor callbacks, mostly posted to the main thread. Volatile flags and two epoch counters
 * let the capture, playback, tool and timer coroutines notice that a flush, interruption or stop
 * has overtaken their work.
 */
package com.melvifen.codexnative.platform

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import androidx.core.content.ContextCompat
import com.melvifen.codexnative.data.ConsoleApi
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.sqrt

/**
 * When externalInput is true, the class skips the microphone permission check, never starts
 * capture, and leaves the audio mode alone on stop. onLocalCommand runs on an IO coroutine, not
 * the main thread, and returning true marks the transcript as handled locally so it is never
 * forwarded as a user turn.
 */
internal class GeminiLiveConversation(
    context: Context,
    internal val api: ConsoleApi,
    internal val sessionId: String,
    private val voiceMode: String = "single",
    private val externalInput: Boolean = false,
    private val onStatus: (String) -> Unit,
    private val onUserTranscript: (String) -> Unit,
    private val onLocalCommand: (String) -> Boolean = { false },
    private val onAssistantTranscript: (String) -> Unit,
    private val onLevel: (Float) -> Unit,
    private val onSpeechStarted: () -> Unit = {},
    private val onPlaybackDeadline: (Long) -> Unit = {},
    private val onPlaybackFrame: (Int, Double, Long) -> Unit = { _, _, _ -> },
    private val onTurnComplete: (String) -> Unit = {},
    private val onStopped: (String?) -> Unit,
) {
    private val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // The SupervisorJob keeps one failing child (capture, playback, tool run, timer) from
    // cancelling its siblings; IO suits the blocking AudioRecord.read and AudioTrack.write calls.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    // Unlimited capacity means queuePlayback, called on the socket thread, never suspends; the
    // only consumer is the loop in startPlayback.
    private val playbackQueue = Channel<ByteArray>(Channel.UNLIMITED)
    // Serialises every AudioTrack.write against pause, flush, setVolume and play issued from other
    // threads, so no write lands between a flush and the following play.
    private val playbackIoLock = Any()

    private var socket: WebSocket? = null
    private var recorder: AudioRecord? = null
    private var player: AudioTrack? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var gainControl: AutomaticGainControl? = null
    private var captureJob: Job? = null
    private var playbackJob: Job? = null
    private var toolCallJob: Job? = null
    // Overwritten by startCapture with whichever candidate rate actually started recording; the
    // capture loop resamples from it.
    private var captureSampleRate = 16000
    // Saved just before capture switches to MODE_IN_COMMUNICATION and written back by stop.
    private var previousAudioMode = AudioManager.MODE_NORMAL
    @Volatile private var running = false
    @Volatile private var stopping = false
    @Volatile private var muted = false
    @Volatile private var ready = false
    @Volatile private var reconnects = 0
    @Volatile private var inputPausedForPlayback = false
    @Volatile private var toolCallsBlocked = false
    // Bumped by flushPlayback and stop; the playback loop snapshots it per chunk and drops the
    // rest of a chunk once it changes.
    @Volatile private var playbackEpoch = 0L
    // Bumped whenever tool calls are blocked, or re-allowed after a block; a running batch holds
    // the value it started with and canExecuteToolCall rejects it once they differ.
    @Volatile internal var toolEpoch = 0L
    private val currentAssistantTranscript = StringBuilder()
    private val inputTranscriptions = GeminiInputTranscriptionBuffer()
    private val turnState = GeminiTurnState()
    // Devices whose smallest width is at least 600 dp take the tablet path: longer output gate,
    // server no-interruption mode, automatic gain off, echo filtering of transcripts and the
    // pause-and-confirm barge-in probe.
    private val tablet = appContext.resources.configuration.smallestScreenWidthDp >= 600
    // Each queued model chunk is added to the gate, and the gate is asked whether model audio is
    // still due (isBlocked) and for how long (remainingMs). The hold value passed in is 900 ms on
    // tablets and 420 ms otherwise.
    private val outputGate = PlaybackAudioGate(if (tablet) 900L else 420L)
    private val playbackLevels = PlaybackLevelTimeline()
    private val localBargeIn = TabletLocalBargeInDetector()
    // True between beginServerProbe and either a confirming transcript, the probe timeout or a
    // flush; while set, the local detector is bypassed and microphone audio is sent even though
    // output is playing.
    @Volatile private var serverProbeAwaiting = false
    @Volatile private var localProbePaused = false
    @Volatile private var localProbePausedAt = 0L
    // Elapsed-realtime instant until which transcripts arriving after a rejected probe are ignored
    // on tablets; 0 disables it.
    @Volatile private var lateProbeTranscriptGuardUntilMs = 0L
    private var probeTimeoutJob: Job? = null
    @Volatile private var lastAssistantAt = 0L
    // Une commande Android déjà exécutée pour ce tour bloque les transcriptions
    // suivantes du même tour.
    @Volatile private var localActionHandledForTurn = false
    // Last finished assistant text, kept so the echo filter can still compare against it after the
    // live buffer is cleared at turn end.
    @Volatile private var lastAssistantTranscript = ""
    // Transcript waiting for its playback to end before onTurnComplete; emptied by flush or stop,
    // so a delayed job that finds a different value gives up.
    @Volatile private var pendingTurnCompleteTranscript = ""
    private var turnCompleteJob: Job? = null
    private var inputTranscriptionJob: Job? = null
    // Also used as the monitor guarding the toolWorking test-and-set in executeToolCalls.
    internal val completedCalls: MutableSet<String> = LinkedHashSet()
    @Volatile internal var toolWorking = false

    // Returns once the socket request is issued, not when audio is live; readiness comes later
    // through setupComplete. On a connect failure it marks the session stopped and cancels the
    // scope without going through stop, so onStopped is not posted, then rethrows.
    suspend fun start() {
        check(!running) { "Gemini Live est déjà actif." }
        if (!externalInput && ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("La permission microphone est nécessaire.")
        }
        running = true; stopping = false; muted = false; reconnects = 0
        postStatus("Connexion à Gemini Live…")
        try {
            connect()
        } catch (failure: Throwable) {
            running = false; stopping = true; scope.cancel(); throw failure
        }
    }

    // Rejects the token when the value is shorter than 20 characters, or when the socket URL or
    // model name lacks the expected prefix, by throwing IOException. A reconnect also goes through
    // here, and its failure is routed to fail.
    private suspend fun connect() {
        val token = api.geminiLiveToken(sessionId, voiceMode)
        val value = token.optString("value"); val ws = token.optString("websocketUrl"); val model = token.optString("model")
        if (value.length < 20 || !ws.startsWith("wss://generativelanguage.googleapis.com/") || !model.startsWith("models/gemini-")) throw IOException("Jeton Gemini Live invalide.")
        // HttpUrl parsing only accepts http or https, so the scheme is rewritten before the token
        // is added as the access_token query parameter; OkHttp maps it back when opening the
        // socket.
        val url = ws.replaceFirst("wss://", "https://").toHttpUrl().newBuilder()
            .addQueryParameter("access_token", value).build()
        // Audio is only sent once setupComplete sets this again, so no microphone frames go out
        // before the new socket is configured.
        ready = false
        socket = api.client.newWebSocket(Request.Builder().url(url).build(), listener(model, systemInstruction(token.optString("memoryContext"), voiceMode == "duo")))
    }

    // Each socket gets its own listener, holding the model and instruction it was created with.
    // Every callback first checks isCurrentSocket, so frames from a replaced or stopped socket are
    // dropped.
    private fun listener(model: String, instruction: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (!isCurrentSocket(webSocket)) { webSocket.close(1000, "stale-gemini-socket"); return }
            // The setup asks for audio responses with input and output transcription and session
            // resumption. It also carries the device-specific activity detection settings, the
            // tool declarations and the system instruction.
            val setup = JSONObject()
                .put("model", model)
                .put("generationConfig", JSONObject()
                    .put("responseModalities", JSONArray().put("AUDIO")))
                .put("realtimeInputConfig", realtimeInputConfig(tablet))
                .put("inputAudioTranscription", JSONObject())
                .put("outputAudioTranscription", JSONObject())
                .put("sessionResumption", JSONObject())
                .put("tools", JSONArray().put(JSONObject().put("functionDeclarations", functionDeclarations())))
                .put("systemInstruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", instruction))))
            webSocket.send(JSONObject().put("setup", setup).toString())
        }
        override fun onMessage(webSocket: WebSocket, text: String) = handleMessage(webSocket, text)
        // Binary frames are decoded as UTF-8 and take the same path as text frames.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = handleMessage(webSocket, bytes.utf8())
        private fun handleMessage(webSocket: WebSocket, text: String) {
            if (!isCurrentSocket(webSocket)) return
            // Frames that are not JSON objects are silently ignored.
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (message.has("setupComplete")) {
                // A completed setup starts a clean slate: the reconnect budget is restored and
                // tool calls unblocked for the new connection.
                ready = true; reconnects = 0; toolCallsBlocked = false; turnState.reset(); localActionHandledForTurn = false
                val audioSetup = runCatching {
                    // Player and recorder are created only when null, so a reconnect reuses the
                    // audio pipeline already running; any exception here (for example no usable
                    // microphone rate) ends the session through fail.
                    if (player == null) startPlayback(); if (!externalInput && recorder == null) startCapture()
                }.exceptionOrNull()
                if (audioSetup != null) {
                    fail(audioSetup.message ?: "Le canal audio Gemini n’a pas pu démarrer.")
                    return
                }
                postStatus("Gemini Live — parle naturellement.")
                return
            }
            // A cancellation from the server invalidates every tool batch in flight by bumping
            // toolEpoch, and blocks further calls until a new turn begins.
            if (message.optJSONObject("toolCallCancellation") != null) {
                blockToolCallsForInterruption()
                return
            }
            message.optJSONObject("toolCall")?.optJSONArray("functionCalls")?.let { calls ->
                if (calls.length() > 0 && !toolCallsBlocked && !turnState.interrupted) executeToolCalls(webSocket, calls)
                return
            }
            message.optJSONObject("serverContent")?.let { content ->
                if (content.optBoolean("interrupted") && serverProbeAwaiting && localProbePaused) {
                    postStatus("Parole détectée — confirmation du mot en cours…")
                } else if (content.optBoolean("interrupted") && tablet && outputGate.isBlocked(SystemClock.elapsedRealtime())) {
                    // Sur tablette, une interruption pendant la lecture est filtrée
                    // comme écho : la réponse continue.
                    postStatus("Écho tablette filtré — Gemini continue sa réponse.")
                } else if (content.optBoolean("interrupted")) {
                    localActionHandledForTurn = false
                    markTurnInterrupted(); main.post(onSpeechStarted); flushPlayback(); postStatus("Gemini interrompu — je t’écoute.")
                }
                // Only transcripts accepted by TabletServerProbePolicy.confirmsTranscript go
                // further; a confirming one both ends a pending probe and enters the
                // settle-and-route pipeline.
                content.optJSONObject("inputTranscription")?.optString("text")?.takeIf { TabletServerProbePolicy.confirmsTranscript(it) }?.let { transcript ->
                    val now = SystemClock.elapsedRealtime()
                    // Une transcription arrivée après le rejet d'une sonde ne doit
                    // pas couper la réponse tant que la garde est active.
                    if (!serverProbeAwaiting && tablet && now < lateProbeTranscriptGuardUntilMs && outputGate.isBlocked(now)) {
                        postStatus("Transcription tardive ignorée — la réponse continue.")
                        return@let
                    }
                    if (serverProbeAwaiting && localProbePaused) confirmServerProbe()
                    scheduleStableInputTranscription(webSocket, transcript)
                }
                // Output transcription is dropped once turnState says model audio of this turn is
                // being discarded; the timestamp opens the 15 s echo-comparison window used on
                // tablets.
                content.optJSONObject("outputTranscription")?.optString("text")?.takeIf { it.isNotBlank() && !turnState.discardModelAudio }?.let { transcript ->
                    appendAssistantTranscript(transcript)
                    lastAssistantAt = SystemClock.elapsedRealtime()
                    main.post { onAssistantTranscript(transcript) }
                }
                content.optJSONObject("modelTurn")?.optJSONArray("parts")?.let { parts ->
                    for (i in 0 until parts.length()) {
                        parts.optJSONObject(i)?.let { part ->
                            (part.optJSONObject("inlineData") ?: part.optJSONObject("inline_data"))?.let { inline ->
                                val mime = inline.optString("mimeType", inline.optString("mime_type"))
                                // Both camelCase and snake_case keys are accepted; only audio/pcm
                                // parts are played, and base64 that fails to decode is skipped
                                // rather than failing the message.
                                if (mime.startsWith("audio/pcm") && !turnState.discardModelAudio) runCatching { Base64.decode(inline.optString("data"), Base64.DEFAULT) }.getOrNull()?.let(::queuePlayback)
                            }
                            // Le texte du modèle ne sert que si aucune transcription
                            // de sortie n'a encore été reçue pour ce tour.
                            part.optString("text").takeIf { it.isNotBlank() && !turnState.discardModelAudio }?.let { text ->
                                if (!appendAssistantTranscript(text, onlyWhenEmpty = true)) return@let
                                main.post { onAssistantTranscript(text) }
                            }
                        }
                    }
                }
                if (content.optBoolean("turnComplete")) {
                    // completeAndCanShare decides whether this turn is reported through
                    // onTurnComplete; the transcript is still recorded for echo comparison either
                    // way.
                    val canShareTurn = turnState.completeAndCanShare()
                    // Only the last 1000 characters are kept, trimmed; the live buffer is then
                    // cleared for the next turn.
                    val transcript = assistantTranscriptSnapshot().takeLast(1000).trim()
                    lastAssistantTranscript = transcript; lastAssistantAt = SystemClock.elapsedRealtime(); clearAssistantTranscript(); localActionHandledForTurn = false
                    if (canShareTurn) notifyTurnCompleteAfterPlayback(transcript)
                }
                // Every serverContent message refreshes the status, even one that carried only
                // transcription.
                postStatus(
                    if (content.optBoolean("turnComplete")) {
                        "Gemini Live — parle quand ma réponse est terminée."
                    } else {
                        "Gemini répond…"
                    },
                )
            }
        }
        // onFailure, onClosing and onClosed all land here. Clearing socket makes later calls for
        // the same socket fail isCurrentSocket, so one close is handled once. Two retries are
        // allowed, after 2200 ms and then 4400 ms; a third close before a setupComplete resets the
        // counter ends the session.
        private fun reconnectOrFail(webSocket: WebSocket) {
            if (!isCurrentSocket(webSocket)) return
            socket = null; ready = false; inputTranscriptionJob?.cancel(); inputTranscriptionJob = null; inputTranscriptions.reset(); blockToolCallsForInterruption()
            if (reconnects >= 2) { fail("Gemini Live est déconnecté. Relance le bouton."); return }
            reconnects += 1; postStatus("Reconnexion à Gemini Live…"); scope.launch { delay(2200L * reconnects); runCatching { connect() }.onFailure { fail("Reconnexion Gemini impossible. Relance le bouton.") } }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = reconnectOrFail(webSocket)
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = reconnectOrFail(webSocket)
        // A close from the server alone (its session limit) calls only onClosing.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = reconnectOrFail(webSocket)
    }

    // Debounces partial input transcripts. Each offer that yields a revision cancels the previous
    // job, and only a transcript left unchanged for 350 ms is consumed. That transcript then goes
    // through a fixed order of checks: echo filter, local command, UI callback, then either a
    // spoken stop or a new turn.
    private fun scheduleStableInputTranscription(sourceSocket: WebSocket, transcript: String) {
        val revision = inputTranscriptions.offer(transcript) ?: return
        inputTranscriptionJob?.cancel()
        inputTranscriptionJob = scope.launch {
            delay(INPUT_TRANSCRIPTION_SETTLE_MS)
            // consume returns null when the revision is no longer the latest, which ends this job
            // quietly.
            val stable = inputTranscriptions.consume(revision) ?: return@launch
            if (!isCurrentSocket(sourceSocket) || localActionHandledForTurn) return@launch
            // Sur tablette, l'écho de la réponse de Gemini peut revenir comme
            // transcription utilisateur : on l'ignore avant le routage des commandes.
            val assistantEcho = assistantTranscriptSnapshot().ifBlank { lastAssistantTranscript }
            // Example: the assistant said a sentence 4 s ago on a tablet and the settled
            // transcript looks similar to it; the text is discarded as speaker pickup instead of
            // starting a turn.
            if (tablet &&
                SystemClock.elapsedRealtime() - lastAssistantAt < 15_000L &&
                VoiceCommandPolicy.speechLooksSimilar(stable, assistantEcho)
            ) {
                postStatus("Écho du haut-parleur tablette ignoré — Gemini t’écoute.")
                return@launch
            }
            // A locally handled command also cancels the current answer and blocks tool calls, and
            // localActionHandledForTurn stops later transcripts of the same turn from being routed
            // again.
            if (onLocalCommand(stable)) {
                localActionHandledForTurn = true
                markTurnInterrupted()
                flushPlayback()
                postStatus("Commande Android exécutée localement.")
                return@launch
            }
            main.post { onUserTranscript(stable) }
            if (VoiceCommandPolicy.isVoiceStopCommand(stable)) {
                interruptCurrentResponse(spoken = true)
            } else {
                // A fresh spoken turn reopens tool calls that an earlier interruption blocked.
                turnState.beginNormalTurn()
                allowToolCallsForNewTurn()
            }
        }
    }

    // Does not touch audio; every caller pairs it with flushPlayback so queued speech of the
    // interrupted turn is also dropped.
    private fun markTurnInterrupted() {
        turnState.markInterrupted()
        inputTranscriptionJob?.cancel(); inputTranscriptionJob = null; inputTranscriptions.reset()
        turnCompleteJob?.cancel()
        clearAssistantTranscript()
        blockToolCallsForInterruption()
    }

    /** Bloque les appels d'outils du tour en cours et invalide ceux déjà lancés. */
    private fun blockToolCallsForInterruption() {
        toolCallsBlocked = true
        // Any runner holding the old epoch now fails canExecuteToolCall even if its job ignores
        // cancellation.
        toolEpoch += 1L
        toolCallJob?.cancel()
        toolCallJob = null
        toolWorking = false
    }

    private fun allowToolCallsForNewTurn() {
        // Bumps the epoch only when coming out of a blocked state, so a batch started in an
        // already-open turn keeps running.
        if (!toolCallsBlocked) return
        toolEpoch += 1L
        toolCallsBlocked = false
        toolWorking = false
    }

    // The buffer is written from socket callbacks and read from IO coroutines, so every access
    // goes through its monitor.
    private fun clearAssistantTranscript() {
        synchronized(currentAssistantTranscript) { currentAssistantTranscript.setLength(0) }
    }

    private fun assistantTranscriptSnapshot(): String = synchronized(currentAssistantTranscript) {
        currentAssistantTranscript.toString()
    }

    private fun appendAssistantTranscript(value: String, onlyWhenEmpty: Boolean = false): Boolean = synchronized(currentAssistantTranscript) {
        if (onlyWhenEmpty && currentAssistantTranscript.isNotEmpty()) return@synchronized false
        currentAssistantTranscript.append(value)
        true
    }

    // False after stop, and for any socket other than the one most recently created by connect.
    private fun isCurrentSocket(sourceSocket: WebSocket): Boolean = running && !stopping && socket === sourceSocket

    // Only one batch runs at a time. The test-and-set of toolWorking under the completedCalls
    // monitor makes a toolCall that arrives while another batch works get dropped. The epoch is
    // captured before launching, so a block that happens meanwhile invalidates the batch.
    private fun executeToolCalls(sourceSocket: WebSocket, calls: JSONArray) {
        if (!isCurrentSocket(sourceSocket) || toolCallsBlocked || turnState.interrupted) return
        val expectedEpoch = toolEpoch
        synchronized(completedCalls) { if (toolWorking) return; toolWorking = true }
        postStatus("Demande transmise à Codex en arrière-plan…")
        toolCallJob = scope.launch { runToolCalls(calls, sourceSocket, expectedEpoch) }
    }

    // Checked by GeminiToolCallRunner with the epoch it was started with.
    internal fun canExecuteToolCall(sourceSocket: WebSocket, epoch: Long): Boolean =
        isCurrentSocket(sourceSocket) && !toolCallsBlocked && !turnState.interrupted && toolEpoch == epoch

    private suspend fun runToolCalls(calls: JSONArray, sourceSocket: WebSocket, epoch: Long) =
        GeminiToolCallRunner(calls, this, sourceSocket, epoch).run()

    // Model audio is 16-bit mono at 24 kHz, so a 4800-byte chunk is 2400 samples, that is 100 ms.
    // The gate turns that length into the returned playback deadline, measured from receipt rather
    // than from actual output.
    private fun queuePlayback(audio: ByteArray) {
        if (audio.isEmpty() || turnState.discardModelAudio) return
        // L'échéance de lecture est calculée à la réception de l'audio.
        val now = SystemClock.elapsedRealtime()
        val deadline = outputGate.appendPcm16(audio.size, 24_000, now)
        playbackLevels.appendPcm16(audio, 24_000, now)
        val level = Pcm16Audio.rms(audio)
        main.post {
            onPlaybackDeadline(deadline)
            onPlaybackFrame(audio.size, level, deadline)
        }
        // trySend does not wait. The queue is unlimited, so it drops a chunk only after stop
        // closes it.
        playbackQueue.trySend(audio)
    }

    // Tries each rate of GeminiAudioPolicy.captureRates in order, each first with the
    // VOICE_COMMUNICATION source and then MIC. A candidate is kept only if it initialises and
    // actually reaches the recording state; failures are released. The buffer is at least twice
    // the platform minimum and at least rate/5 bytes, which is 3200 bytes (100 ms) at 16 kHz.
    private fun startCapture() {
        previousAudioMode = audioManager.mode
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        var selectedMinimum = 0
        var audio: AudioRecord? = null
        for (sampleRate in GeminiAudioPolicy.captureRates) {
            val minimum = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (minimum <= 0) continue
            for (source in intArrayOf(MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.MIC)) {
                val candidate = runCatching {
                    AudioRecord(source, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, (minimum * 2).coerceAtLeast(sampleRate / 5))
                }.getOrNull() ?: continue
                if (candidate.state != AudioRecord.STATE_INITIALIZED) { candidate.release(); continue }
                if (!runCatching {
                        candidate.startRecording()
                        candidate.recordingState == AudioRecord.RECORDSTATE_RECORDING
                    }.getOrDefault(false)) { candidate.release(); continue }
                audio = candidate; selectedMinimum = minimum; captureSampleRate = sampleRate; break
            }
            if (audio != null) break
        }
        // Thrown inside the setupComplete handler, which turns it into fail and a full stop.
        val active = audio ?: throw IOException("Microphone Android indisponible aux fréquences compatibles Gemini.")
        recorder = active
        // Effects are optional: unavailable or failing ones stay null and capture continues
        // without them.
        noiseSuppressor = runCatching { if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(active.audioSessionId) else null }.getOrNull()?.also { it.enabled = true }
        echoCanceler = runCatching { if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(active.audioSessionId) else null }.getOrNull()?.also { it.enabled = true }
        // Sur tablette, le gain automatique reste désactivé.
        gainControl = runCatching { if (AutomaticGainControl.isAvailable()) AutomaticGainControl.create(active.audioSessionId) else null }.getOrNull()?.also { it.enabled = !tablet }
        captureJob = scope.launch {
            // One frame is 40 ms of 16-bit mono, never below 640 bytes; at 16 kHz that is 640
            // samples, 1280 bytes, and at 48 kHz 3840 bytes.
            val frameBytes = ((captureSampleRate * 40 / 1000) * 2).coerceAtLeast(640).coerceAtMost((selectedMinimum * 2).coerceAtLeast(((captureSampleRate * 40 / 1000) * 2).coerceAtLeast(640)))
            val buffer = ByteArray(frameBytes)
            while (running && !stopping) {
                val read = active.read(buffer, 0, buffer.size)
                if (read <= 0) continue
                var sum = 0.0; var index = 0
                // Samples are little-endian signed 16-bit; the RMS is divided by 32768 so
                // full-scale audio gives about 1.0 and silence 0.0.
                while (index + 1 < read) {
                    val sample = ((buffer[index + 1].toInt() shl 8) or (buffer[index].toInt() and 0xff)).toShort().toDouble(); sum += sample * sample; index += 2
                }
                val level = if (read > 1) sqrt(sum / (read / 2)) / 32768.0 else 0.0
                val now = SystemClock.elapsedRealtime()
                // A paused probe counts as playback-blocked, so the detector and the send rule
                // below keep treating the answer as still playing.
                val blockedByOutput = outputGate.isBlocked(now) || localProbePaused
                val blockMicrophone = LiveInputPolicy.shouldBlockMicrophone(
                    tablet = tablet,
                    modelPlaybackBlocked = blockedByOutput,
                )
                // While the server is judging a probe, or during the late-transcript guard, the
                // local detector is not consulted at all.
                val bargeInAction = if (
                    serverProbeAwaiting ||
                    now < lateProbeTranscriptGuardUntilMs
                ) TabletBargeInAction.NONE
                else localBargeIn.observe(
                    tablet = tablet,
                    muted = muted,
                    playbackBlocked = blockMicrophone,
                    playbackPaused = localProbePaused,
                    captureRms = level,
                    modelOutputRms = playbackLevels.rmsNear(now),
                    nowMs = now,
                )
                handleLocalBargeIn(bargeInAction, now)
                // When the detector paused playback, frames captured before the pause may hold
                // speaker echo, so they are drained first. startedServerProbe keeps this frame
                // from being sent to the server.
                val startedServerProbe = if (bargeInAction == TabletBargeInAction.PAUSE_FOR_CONFIRMATION && localProbePaused) {
                    // Vide l'écho déjà capturé avant d'ouvrir la sonde serveur.
                    if (!drainCapturedEcho(active, buffer)) {
                        fail("Le microphone tablette n’a pas pu vider son ancien écho Gemini.")
                        return@launch
                    }
                    beginServerProbe()
                    true
                } else false
                // Sends audioStreamEnd once when output starts blocking the microphone;
                // inputPausedForPlayback keeps it from repeating every 40 ms frame until the block
                // lifts or a probe opens.
                if (blockMicrophone && !serverProbeAwaiting && !inputPausedForPlayback) {
                    inputPausedForPlayback = true
                    socket?.send(JSONObject().put("realtimeInput", JSONObject().put("audioStreamEnd", true)).toString())
                } else if (!blockMicrophone || serverProbeAwaiting) { inputPausedForPlayback = false }
                // Frames go up only when unmuted and set up, and either nothing blocks the
                // microphone or a probe started by an earlier frame is waiting for the server.
                if (!muted && ready && (!blockMicrophone || serverProbeAwaiting && !startedServerProbe)) {
                    val audio16k = GeminiAudioPolicy.toNative16Khz(buffer, read, captureSampleRate)
                    socket?.send(JSONObject().put("realtimeInput", JSONObject().put("audio", JSONObject().put("data", Base64.encodeToString(audio16k, Base64.NO_WRAP)).put("mimeType", "audio/pcm;rate=16000"))).toString())
                }
                // The meter is boosted by 4.5 and clamped: an RMS of 0.1 shows as 0.45, and
                // anything from about 0.22 up shows as full.
                main.post { onLevel((level * 4.5).coerceIn(0.0, 1.0).toFloat()) }
            }
        }
    }

    // The track uses voice-communication attributes so it pairs with the capture echo canceller.
    // Its buffer is four times the minimum but at least 9600 bytes, which is 200 ms at 24 kHz mono
    // 16-bit.
    private fun startPlayback() {
        val minimum = AudioTrack.getMinBufferSize(24_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minimum <= 0) throw IOException("La sortie audio 24 kHz est indisponible.")
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(24_000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes((minimum * 4).coerceAtLeast(9600)).setTransferMode(AudioTrack.MODE_STREAM).build()
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            throw IOException("Haut-parleur Android indisponible.")
        }
        player = track; track.play()
        // Consumes the queue until stop closes it. Chunks are written in slices of at most 1920
        // bytes (40 ms), so a pause or flush takes effect between slices rather than after a whole
        // chunk.
        playbackJob = scope.launch {
            for (audio in playbackQueue) {
                if (!running) return@launch
                val audioEpoch = playbackEpoch
                var offset = 0
                while (offset < audio.size) {
                    // Attend la fin de la sonde locale sans perdre la position.
                    while (localProbePaused && running && audioEpoch == playbackEpoch) delay(10)
                    if (!running || audioEpoch != playbackEpoch) break
                    val requested = minOf(1_920, audio.size - offset)
                    // The pause and epoch are checked again under the lock, because a flush or
                    // pause may have run since the check above; a zero or failed write is retried
                    // after 5 ms.
                    val written = synchronized(playbackIoLock) {
                        if (localProbePaused || audioEpoch != playbackEpoch) 0
                        else track.write(audio, offset, requested, AudioTrack.WRITE_BLOCKING)
                    }
                    if (written > 0) offset += written else delay(5)
                }
            }
        }
    }

    // Reads without blocking up to 32 times; true once a read returns 0 or the limit is reached,
    // false on the first negative error code.
    private fun drainCapturedEcho(audio: AudioRecord, scratch: ByteArray): Boolean {
        repeat(32) {
            when (val discarded = audio.read(scratch, 0, scratch.size, AudioRecord.READ_NON_BLOCKING)) {
                0 -> return true
                else -> if (discarded < 0) return false
            }
        }
        return true
    }

    // A muted session still measures levels and runs the detector; only the sending of audio
    // frames is suppressed.
    fun toggleMute(): Boolean {
        if (externalInput) return false
        muted = !muted
        postStatus(if (muted) "Microphone Gemini coupé." else "Microphone Gemini réactivé.")
        return muted
    }

    // Cancels any probe, bumps the epoch so the writer abandons its current chunk, empties the
    // queue and resets the track. It then clears the gate, level timeline and detector, and
    // reports the current time as the new playback deadline.
    private fun flushPlayback() {
        // Une coupe annule aussi toute sonde serveur en attente.
        serverProbeAwaiting = false; lateProbeTranscriptGuardUntilMs = 0L; probeTimeoutJob?.cancel()
        playbackEpoch += 1L
        localProbePaused = false; localProbePausedAt = 0L
        // Drains without suspending; the channel stays open for the next turn's audio.
        while (playbackQueue.tryReceive().isSuccess) Unit
        player?.let { track ->
            synchronized(playbackIoLock) {
                // Pause, flush and play run under playbackIoLock so no slice is written between
                // the flush and the restart.
                runCatching {
                    track.pause()
                    track.flush()
                    // Remet le volume de la piste avant de réarmer la lecture.
                    track.setVolume(1f)
                    track.play()
                }
            }
        }
        val flushedAt = SystemClock.elapsedRealtime()
        outputGate.clear(flushedAt)
        playbackLevels.clear(flushedAt)
        localBargeIn.reset()
        inputPausedForPlayback = false; pendingTurnCompleteTranscript = ""
        main.post { onPlaybackDeadline(flushedAt) }
    }

    private fun handleLocalBargeIn(action: TabletBargeInAction, nowMs: Long) {
        when (action) {
            TabletBargeInAction.NONE -> Unit
            TabletBargeInAction.PAUSE_FOR_CONFIRMATION -> {
                // Pausing only makes sense while model audio is still due and no probe is already
                // holding it.
                if (localProbePaused || !outputGate.isBlocked(nowMs)) return
                localProbePaused = true
                localProbePausedAt = nowMs
                // The pending turn-complete transcript is kept, so resumeAfterRejectedProbe can
                // schedule it again.
                turnCompleteJob?.cancel()
                player?.let { track -> synchronized(playbackIoLock) { runCatching { track.setVolume(0f); track.pause() } } }
                postStatus("Voix proche détectée — vérification sans couper la réponse…")
            }
            TabletBargeInAction.RESUME_PLAYBACK -> resumeAfterRejectedProbe(nowMs)
            // Acts only if the local pause is still in place and model audio is still due;
            // otherwise the confirmation is ignored.
            TabletBargeInAction.CONFIRM_INTERRUPT -> if (localProbePaused && running && outputGate.isBlocked(nowMs)) {
                interruptCurrentResponse(spoken = true); main.post(onSpeechStarted)
            }
        }
    }

    // Ends the current input stream, then waits for a confirming transcript. If none arrives
    // before TABLET_SERVER_PROBE_TIMEOUT_MS, the probe is rejected: the detector is told, a
    // late-transcript guard of TABLET_LATE_TRANSCRIPT_GUARD_MS opens, and playback resumes.
    private fun beginServerProbe() {
        socket?.send(JSONObject().put("realtimeInput", JSONObject().put("audioStreamEnd", true)).toString())
        lateProbeTranscriptGuardUntilMs = 0L
        serverProbeAwaiting = true
        probeTimeoutJob?.cancel()
        probeTimeoutJob = scope.launch {
            // Délai laissé au serveur pour confirmer la parole.
            delay(TABLET_SERVER_PROBE_TIMEOUT_MS)
            if (running && !stopping && serverProbeAwaiting && localProbePaused) {
                socket?.send(JSONObject().put("realtimeInput", JSONObject().put("audioStreamEnd", true)).toString())
                val rejectedAt = SystemClock.elapsedRealtime()
                serverProbeAwaiting = false
                lateProbeTranscriptGuardUntilMs = rejectedAt + TABLET_LATE_TRANSCRIPT_GUARD_MS
                localBargeIn.rejectProbe(rejectedAt)
                resumeAfterRejectedProbe(rejectedAt)
                postStatus("Aucune parole confirmée — la réponse continue.")
            }
        }
    }

    // Reached from a confirming input transcript; it turns the paused answer into a real
    // interruption and drops its remaining audio.
    private fun confirmServerProbe() {
        if (!serverProbeAwaiting || !localProbePaused) return
        serverProbeAwaiting = false; lateProbeTranscriptGuardUntilMs = 0L; probeTimeoutJob?.cancel()
        markTurnInterrupted(); flushPlayback(); main.post(onSpeechStarted)
        postStatus("Parole confirmée — réponse stoppée.")
    }

    // Example: paused at 10000 ms and resumed at 10600 ms; pausedMs is 600, so the level timeline
    // and the gate deadline both move 600 ms later. A turn completion deferred during the pause is
    // then scheduled again.
    private fun resumeAfterRejectedProbe(nowMs: Long) {
        if (!localProbePaused) return
        val pausedMs = (nowMs - localProbePausedAt).coerceAtLeast(0)
        localProbePaused = false
        localProbePausedAt = 0L
        // Décale les échéances de lecture de la durée de la pause.
        playbackLevels.extendFrom(nowMs - pausedMs, pausedMs)
        val extendedDeadline = outputGate.extend(pausedMs)
        player?.let { track -> synchronized(playbackIoLock) { runCatching { track.setVolume(1f); track.play() } } }
        main.post { onPlaybackDeadline(extendedDeadline) }
        pendingTurnCompleteTranscript.takeIf { it.isNotBlank() }?.let(::notifyTurnCompleteAfterPlayback)
        postStatus("Écho vérifié — la réponse continue.")
    }

    /** Met la lecture en pause le temps qu'une autre session vérifie une prise de parole. */
    fun pauseForPeerBargeInProbe(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Returns false when not running, already paused, or when no model audio is still due.
        // Unlike the local path it posts no status and leaves any turn-complete job in place. A
        // true result obliges the caller to end the pause with resumeAfterPeerBargeInProbe.
        if (!running || stopping || localProbePaused || !outputGate.isBlocked(now)) return false
        localProbePaused = true
        localProbePausedAt = now
        player?.let { track ->
            synchronized(playbackIoLock) {
                runCatching { track.setVolume(0f); track.pause() }
            }
        }
        return true
    }

    fun resumeAfterPeerBargeInProbe() {
        // Does nothing when no pause is active.
        resumeAfterRejectedProbe(SystemClock.elapsedRealtime())
    }

    // Waits for the gate's remaining playback time plus 80 ms, for example 1200 ms remaining gives
    // a 1280 ms delay. It fires only if the same transcript is still pending, so a flush or a
    // newer turn cancels it. During a probe pause it only records the transcript.
    private fun notifyTurnCompleteAfterPlayback(transcript: String) {
        pendingTurnCompleteTranscript = transcript
        turnCompleteJob?.cancel()
        // En pause de sonde, la notification attend la reprise de la lecture.
        if (localProbePaused) return
        turnCompleteJob = scope.launch {
            val remainingAudioMs = outputGate.remainingMs(SystemClock.elapsedRealtime()) + 80
            if (remainingAudioMs > 0) delay(remainingAudioMs)
            if (!running || stopping || transcript.isBlank() || pendingTurnCompleteTranscript != transcript) return@launch
            pendingTurnCompleteTranscript = ""
            main.post { onTurnComplete(transcript) }
        }
    }

    // Callable from outside at any time; a stopped session ignores it.
    fun interruptCurrentResponse(spoken: Boolean = false) {
        if (!running || stopping) return
        markTurnInterrupted()
        flushPlayback()
        postStatus(if (spoken) "Réponse stoppée — Gemini t’écoute." else "Réponse Gemini stoppée — le Live reste ouvert.")
    }

    // Input is trimmed, and blank text, a stopped session or one not yet set up returns false. A
    // stop phrase only interrupts locally and is not sent. Turn state and tool blocking are reset
    // before the socket checks, so they change even when the method then returns false.
    fun sendText(text: String): Boolean {
        val safeText = text.trim(); if (safeText.isBlank() || !running || !ready) return false
        if (VoiceCommandPolicy.isVoiceStopCommand(safeText)) {
            interruptCurrentResponse(spoken = true)
            return true
        }
        clearAssistantTranscript(); turnCompleteJob?.cancel(); localActionHandledForTurn = false
        turnState.beginNormalTurn()
        allowToolCallsForNewTurn()
        val activeSocket = socket ?: return false
        if (!isCurrentSocket(activeSocket)) return false
        val payload = JSONObject()
            .put(
                "clientContent",
                JSONObject().put(
                    "turns",
                    JSONArray().put(
                        JSONObject().put("role", "user")
                            .put("parts", JSONArray().put(JSONObject().put("text", safeText))),
                    ),
                ).put("turnComplete", true),
            )
            .toString()
        // WebSocket.send peut échouer au lieu de lancer. Ne jamais annoncer un
        // envoi qui n'a pas été accepté par OkHttp.
        return activeSocket.send(payload)
    }

    // Idempotent: later calls return at the first check. Flags are cleared first so loops and
    // callbacks see the stop immediately. Then the socket is closed, jobs are cancelled, and audio
    // resources are released. The playback queue is closed and the scope cancelled, and finally
    // the deadline, a zero level and onStopped are posted.
    fun stop(message: String? = null) {
        // Déjà arrêté : rien à faire.
        if (!running && stopping) return
        running = false; stopping = true; ready = false; turnState.reset(); toolWorking = false; localActionHandledForTurn = false; toolCallsBlocked = true; toolEpoch += 1L; localProbePaused = false; localProbePausedAt = 0L; serverProbeAwaiting = false; lateProbeTranscriptGuardUntilMs = 0L; playbackEpoch += 1L
        pendingTurnCompleteTranscript = ""
        socket?.close(1000, "gemini-live-complete"); socket = null
        captureJob?.cancel(); playbackJob?.cancel(); turnCompleteJob?.cancel()
        inputTranscriptionJob?.cancel(); inputTranscriptionJob = null; probeTimeoutJob?.cancel()
        toolCallJob?.cancel(); toolCallJob = null; inputTranscriptions.reset(); clearAssistantTranscript()
        // The recorder is stopped before release, and its effects are released after it.
        recorder?.let { runCatching { it.stop() }; it.release() }; recorder = null
        echoCanceler?.release(); echoCanceler = null; noiseSuppressor?.release(); noiseSuppressor = null
        gainControl?.release(); gainControl = null
        // Only an instance that could have run capture puts the audio mode back.
        if (!externalInput) runCatching { audioManager.mode = previousAudioMode }
        player?.let { track -> runCatching { track.pause(); track.flush(); track.stop() }; track.release() }; player = null
        playbackQueue.close(); scope.cancel()
        val stoppedAt = SystemClock.elapsedRealtime()
        outputGate.clear(stoppedAt)
        main.post { onPlaybackDeadline(stoppedAt) }
        main.post {
            onLevel(0f)
            onStopped(message)
        }
    }

    // Shows the message as status and passes the same message to onStopped.
    private fun fail(message: String) { postStatus(message); stop(message) }
    // Returns Handler.post's result, false when the main looper is exiting.
    internal fun postStatus(value: String): Boolean = main.post { onStatus(value) }

    companion object {
        // Délai de stabilisation des transcriptions entrantes avant routage.
        private const val INPUT_TRANSCRIPTION_SETTLE_MS = 350L

        /**
         * Tablets use low start sensitivity, 160 ms padding, 650 ms silence and NO_INTERRUPTION,
         * so server activity detection does not cut the answer. Interruption there is decided by
         * the local probe instead. Other devices use high sensitivity, 80 ms, 400 ms, and let
         * activity interrupt.
         */
        internal fun realtimeInputConfig(tablet: Boolean): JSONObject = JSONObject()
            .put(
                "automaticActivityDetection",
                JSONObject()
                    .put("disabled", false)
                    .put("startOfSpeechSensitivity", if (tablet) "START_SENSITIVITY_LOW" else "START_SENSITIVITY_HIGH")
                    .put("endOfSpeechSensitivity", "END_SENSITIVITY_HIGH")
                    .put("prefixPaddingMs", if (tablet) 160 else 80)
                    .put("silenceDurationMs", if (tablet) 650 else 400),
            )
            .put("turnCoverage", "TURN_INCLUDES_ONLY_ACTIVITY")
            .put(
                "activityHandling",
                if (tablet) "NO_INTERRUPTION" else "START_OF_ACTIVITY_INTERRUPTS",
            )

        /**
         * The French prompt limits when each declared function may be called, marks the listed
         * stop words as ending only the spoken answer, and demands faithful reporting of tool
         * results. Duo mode appends turn-sharing rules for a second voice assistant.
         */
        private fun baseInstruction(duo: Boolean): String = "Tu es Gemini, l interlocuteur vocal " +
            "direct de Camille dans sa Console privée. Réponds toi-même aux questions et à la " +
            "conversation courante, oralement en français clair, naturel et bref. N appelle send_to_codex que " +
            "lorsque Camille délègue explicitement une action en nommant Codex, " +
            "par exemple demande à Codex, lance à Codex, envoie à Codex ou Codex fais ceci. " +
            "Une question technique seule ne constitue jamais une délégation. " +
            "Les mots stop, qu on stop, constop, arrête, oust, silence, " +
            "tais-toi ou ça suffit arrêtent uniquement ta réponse vocale en cours; " +
            "reste connecté et écoute. N appelle stop_codex_work que si Camille demande explicitement " +
            "d arrêter le travail, la tâche ou le job Codex. Pendant que Codex travaille, reste " +
            "disponible pour écouter et discuter. Utilise recall_console_memory seulement si le contexte " +
            "partagé ne suffit pas et read_codex_status seulement sur demande explicite. " +
            (if (duo) {
                "Mode Duo actif avec ChatGPT. Réponds si Camille dit Gemini ou vous deux. " +
                    "Si Camille appelle seulement ChatGPT, reste silencieux. Sans nom, ChatGPT " +
                    "répond par défaut pour éviter deux réponses bavardes. Les réponses vous deux " +
                    "sont traitées à tour de rôle. Respecte tout format exact demandé. Dans le jeu " +
                    "de comptage, réponds uniquement par le nombre suivant. "
            } else "") +
            "Annonce fidèlement tout résultat d outil. Les actions sensibles exigent une confirmation explicite dans la session Codex."

        /**
         * Memory context is appended only when non-blank and cut to its first 64000 characters.
         */
        private fun systemInstruction(memoryContext: String, duo: Boolean): String = buildString {
            append(baseInstruction(duo))
            if (memoryContext.isNotBlank()) {
                append(" Mémoire partagée sécurisée et bornée de la Console : ")
                append(memoryContext.take(64_000))
            }
        }

        /**
         * Declares four functions with OBJECT parameter schemas; three require a single string
         * field holding the user's exact request, and the memory recall function takes no
         * arguments.
         */
        private fun functionDeclarations(): JSONArray = JSONArray()
            .put(
                JSONObject().put("name", "send_to_codex")
                    .put("description", "Uniquement après une délégation explicite de Camille nommant Codex, transmettre la demande et recevoir immédiatement son état de lancement en arrière-plan.")
                    .put("parameters", JSONObject().put("type", "OBJECT")
                        .put("properties", JSONObject().put("instruction", JSONObject()
                            .put("type", "STRING")
                            .put("description", "Les mots complets et fidèles de Camille, en conservant obligatoirement son invocation explicite de Codex.")))
                        .put("required", JSONArray().put("instruction"))),
            )
            .put(
                JSONObject().put("name", "read_codex_status")
                    .put("description", "Seulement sur demande explicite, lire l état du travail Codex et son dernier résultat.")
                    .put("parameters", JSONObject().put("type", "OBJECT")
                        .put("properties", JSONObject()
                            .put("requestText", JSONObject().put("type", "STRING").put("description", "La demande exacte de Camille qui nomme Codex et demande son état.")))
                        .put("required", JSONArray().put("requestText"))))
            .put(
                JSONObject().put("name", "recall_console_memory")
                    .put("description", "Retrouver la mémoire persistante des projets et sessions récents de Camille.")
                    .put("parameters", JSONObject().put("type", "OBJECT").put("properties", JSONObject())),
            )
            .put(
                JSONObject().put("name", "stop_codex_work")
                    .put("description", "Seulement si Camille demande explicitement d arrêter le travail, la tâche ou le job Codex; jamais pour stop adressé à Gemini.")
                    .put("parameters", JSONObject().put("type", "OBJECT")
                        .put("properties", JSONObject().put("requestText", JSONObject().put("type", "STRING").put("description", "La demande exacte qui nomme Codex, un travail ou job, et son arrêt.")))
                        .put("required", JSONArray().put("requestText"))))
    }
}
