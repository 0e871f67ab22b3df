/*
 * Runs a live two-way voice session with the OpenAI Realtime API over an OkHttp WebSocket.
 * Microphone PCM is captured, resampled to 24 kHz and streamed as input_audio_buffer.append
 * events, while assistant audio deltas are decoded, queued and written to an AudioTrack. start
 * fetches an ephemeral secret and opens the socket; the listener's onOpen starts playback and then
 * capture; onMessage drives transcripts, responses and function calls; stop or fail tears it all
 * down. Capture, playback, probe timeouts and tool calls run on IO coroutines while socket
 * callbacks arrive on OkHttp's thread, so shared flags are volatile and the id sets are locked. On
 * tablets a local barge-in can pause playback and open a server probe, whose transcript either
 * confirms the interruption or is rejected so the reply resumes.
 */
package com.melvifen.codexnative.platform

import android.Manifest
import android.annotation.SuppressLint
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
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Holds one session at a time: start works only while running is false, and stop releases the
 * socket, jobs and audio objects. The callbacks receive status text, user and assistant
 * transcripts, an input level from 0 to 1, and playback deadlines on the elapsedRealtime clock.
 * onLocalCommand returning true consumes a transcript so no response is requested.
 * onPausePeerPlayback returning true means the peer really paused.
 */
class RealtimeVoiceConversation(
    context: Context,
    private val api: ConsoleApi,
    private val target: VoiceCodexContext,
    private val onStatus: (String) -> Unit,
    private val onUserTranscript: (String) -> Unit,
    private val onLocalCommand: (String) -> Boolean = { false },
    private val onAssistantTranscript: (String) -> Unit,
    private val onLevel: (Float) -> Unit,
    private val onSpeechStarted: () -> Unit = {},
    private val onPlaybackDeadline: (Long) -> Unit = {},
    private val onPausePeerPlayback: () -> Boolean = { false },
    private val onResumePeerPlayback: () -> Unit = {},
    private val onResponseDone: () -> Unit = {},
    private val onStopped: (String?) -> Unit,
) {
    private val appContext = context.applicationContext
    private val audioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // SupervisorJob keeps one failed child, such as a tool call, from cancelling capture or
    // playback; stop cancels the whole scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Every user callback is posted through this handler, so it runs on the main thread whatever
    // thread produced the event.
    private val main = Handler(Looper.getMainLooper())
    // Call ids whose tool request has finished. Together with pendingCalls, this keeps a function
    // call seen in both response.output_item.done and response.done from running twice.
    private val completedCalls = mutableSetOf<String>()
    // Call ids with a tool request in flight; response.done posts the idle status only when this
    // set is empty.
    private val pendingCalls = mutableSetOf<String>()
    // Input item ids already handled as user turns, so a repeated completion event for the same
    // item is dropped. stop clears it.
    private val processedInputItems = mutableSetOf<String>()
    // Screens with a smallestScreenWidthDp of 600 or more take the tablet path: a longer echo
    // margin, disabled automatic gain control, and tablet-only transcript guards.
    private val tablet =
        appContext.resources.configuration.smallestScreenWidthDp >= 600
    // Loudness timeline of the assistant's queued output, fed by enqueueAudio; the capture loop
    // reads it at the current time for the barge-in detector.
    private val playbackLevels = PlaybackLevelTimeline()
    // Receives one observation per capture frame. handleLocalBargeIn applies its action, and every
    // playback interrupt resets it.
    private val localBargeIn = TabletLocalBargeInDetector()
    private var socket: WebSocket? = null
    private var captureJob: Job? = null
    private var playbackJob: Job? = null
    private var responseDoneJob: Job? = null
    private var recorder: AudioRecord? = null
    private var player: AudioTrack? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null
    private var gainControl: AutomaticGainControl? = null
    // Replaced by the first rate from RealtimeAudioPolicy.captureRates that opens; the capture
    // loop resamples from this rate to 24000 before sending.
    private var captureSampleRate = 24000
    // Saved before capture switches to MODE_IN_COMMUNICATION, and restored by stop.
    private var previousAudioMode = AudioManager.MODE_NORMAL
    // Serialises AudioTrack writes against pause, flush, volume and play calls made from other
    // threads, so no write lands between an interrupt's flush and its restart.
    private val playbackIoLock = Any()

    // These flags are read by the capture and playback coroutines and written from socket, main
    // and IO threads, hence volatile.
    @Volatile private var running = false
    @Volatile private var muted = false
    @Volatile private var stopping = false
    // Bumped by every interrupt and by stop. The playback loop captures it per chunk and abandons
    // any chunk whose epoch no longer matches.
    @Volatile private var playbackEpoch = 0L
    @Volatile private var responseActive = false
    // Set when the user interrupts. Audio deltas, transcript deltas and output items of the cut
    // response are dropped until response.created, response.done or a new accepted transcript
    // clears it.
    @Volatile private var discardAssistantAudio = false
    // This is the output item now playing, and the next field holds the AudioTrack head position,
    // in frames, when its first chunk arrived. interruptPlayback subtracts the two to get
    // audio_end_ms.
    @Volatile private var currentOutputItemId: String? = null
    @Volatile private var outputItemStartFrame = 0L
    // An elapsedRealtime deadline for a peer's playback. Before it, input is blocked and barge-in
    // checks use peerPlaybackLevels.
    @Volatile private var peerPlaybackUntilMs = 0L
    @Volatile private var lastAcceptedUserTranscript = ""
    @Volatile private var lastAcceptedUserAt = 0L

    // Tracks when queued assistant audio ends, on the elapsedRealtime clock. The minimum passed
    // here is larger on tablets.
    private val outputGate = PlaybackAudioGate(
        minimumAcousticEchoMs = if (tablet) 900L else 420L,
    )
    private val ignoredProbeInputItems = mutableSetOf<String>()
    private val currentAssistantTranscript = StringBuilder()
    // Stamped with wall-clock time, unlike the elapsedRealtime deadlines used elsewhere.
    @Volatile private var lastAssistantTranscript = ""
    @Volatile private var lastAssistantAt = 0L
    // True while a local probe holds model or peer playback paused. The pause time lets a resume
    // shift deadlines by the pause length, and the peer flag records which output was paused.
    @Volatile private var localProbePaused = false
    @Volatile private var localProbePausedAt = 0L
    @Volatile private var localProbeTargetsPeer = false
    // True from beginServerProbe until the probe is confirmed, rejected or times out.
    // serverProbeItemId is the input item the server opened during it.
    @Volatile private var serverProbeAwaiting = false
    @Volatile private var serverProbeItemId: String? = null
    // After a rejected or timed-out probe, tablet transcripts and failures before this deadline
    // are dropped while input is blocked, and local barge-in detection stays off.
    @Volatile private var lateProbeTranscriptGuardUntilMs = 0L
    private var probeTimeoutJob: Job? = null
    private val peerPlaybackLevels = PlaybackLevelTimeline()

    // Unlimited, so trySend in enqueueAudio never fails for lack of room while the channel is
    // open; interrupts drain it and stop closes it.
    private val playbackQueue =
        Channel<ByteArray>(Channel.UNLIMITED)

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A session stopped while connecting has already closed this socket and released all.
            if (!running || stopping) return
            // Stored here as well so sends made from onOpen onward go through this socket.
            socket = webSocket
            // The session configuration goes out before any audio is appended. With
            // clientManagedTurns set, this class itself sends response.create after accepted
            // transcripts, failed transcriptions and tool results.
            webSocket.send(
                RealtimeAudioPolicy
                    .sessionUpdate(
                        tablet = tablet,
                        clientManagedTurns = true,
                    )
                    .toString(),
            )
            // Playback starts first. If either step throws, fail stops the session, which releases
            // whatever was already opened.
            try {
                startPlayback()
                startCapture()
            } catch (error: Throwable) {
                fail(
                    error.message
                        ?: "Le canal audio Android n’a pas pu démarrer.",
                )
                return
            }
            postStatus("En direct — parle naturellement.")
        }

        override fun onMessage(
            webSocket: WebSocket,
            text: String,
        ) {
            // Frames that are not JSON objects are skipped without comment.
            val event = try {
                JSONObject(text)
            } catch (_: Throwable) {
                return
            }
            when (event.optString("type")) {
                "input_audio_buffer.speech_started" -> {
                    // During a server probe a speech start is only recorded. Its item id is kept
                    // so that a rejected probe can later ignore that item's transcript, and
                    // playback is not interrupted here.
                    if (serverProbeAwaiting && localProbePaused) {
                        event.optString("item_id")
                            .takeIf(String::isNotBlank)
                            ?.let { serverProbeItemId = it }
                        postStatus("Parole détectée — confirmation du mot en cours…")
                        return
                    }
                    val now = SystemClock.elapsedRealtime()
                    // Speech flagged while the input policy blocks the microphone is reported but
                    // does not cut the reply.
                    if (inputBlocked(now)) {
                        postStatus(
                            "Écho tablette filtré — le micro se rouvre après la réponse.",
                        )
                        return
                    }
                    main.post(onSpeechStarted)
                    // fromServer is true because speech detected by the server needs no
                    // response.cancel.
                    interruptPlayback(fromServer = true)
                    postStatus("Je t’écoute…")
                }

                "input_audio_buffer.speech_stopped" -> {
                    postStatus("Parole reçue — préparation de la réponse…")
                }

                "conversation.item.input_audio_transcription.completed" -> {
                    handleUserTranscript(event)
                }

                "conversation.item.input_audio_transcription.failed" -> {
                    // A failed transcription during a probe counts as no speech, so the paused
                    // reply resumes.
                    if (serverProbeAwaiting && localProbePaused) {
                        rejectServerProbe(
                            "Aucune parole confirmée — la réponse continue.",
                        )
                        return
                    }
                    val now = SystemClock.elapsedRealtime()
                    // A failure that belongs to a probe already rejected is dropped on tablets
                    // while the late guard is open and input is still blocked.
                    if (
                        tablet &&
                        now < lateProbeTranscriptGuardUntilMs &&
                        inputBlocked(now)
                    ) {
                        postStatus("Résultat tardif ignoré — la réponse continue.")
                        return
                    }
                    // The fallback still creates a response.
                    postStatus("Transcription incertaine — réponse audio en cours…")
                    socket?.send(
                        JSONObject()
                            .put("type", "response.create")
                            .toString(),
                    )
                }

                "response.created" -> {
                    // A new response clears any earlier discard so its audio plays, and it empties
                    // the delta buffer used when the done event carries no transcript.
                    responseActive = true
                    discardAssistantAudio = false
                    currentAssistantTranscript.setLength(0)
                }

                "response.output_audio_transcript.delta" -> {
                    // Deltas from a response the user has already cut off are neither kept nor
                    // shown.
                    val delta = event.optString("delta")
                        .takeIf { it.isNotBlank() && !discardAssistantAudio }
                    if (delta != null) {
                        currentAssistantTranscript.append(delta)
                        main.post { onAssistantTranscript(delta) }
                    }
                 }

                "response.output_audio_transcript.done" -> {
                    // Prefers the server's final transcript. If that is blank, it falls back to
                    // the deltas collected since response.created.
                    lastAssistantTranscript = event.optString("transcript")
                        .trim()
                        .ifBlank { currentAssistantTranscript.toString().trim() }
                    lastAssistantAt = System.currentTimeMillis()
                }

                "response.output_audio.delta" -> enqueueAudio(event)

                "response.output_item.done" -> {
                    // Function calls from a discarded response are not run.
                    if (discardAssistantAudio) return
                    event.optJSONObject("item")?.let(::maybeExecuteFunction)
                }

                "response.done" -> {
                    // A missing response object or status counts as completed.
                    val status = event.optJSONObject("response")
                        ?.optString("status", "completed")
                        ?: "completed"
                    // Cancelled, incomplete or locally discarded responses run no tools and raise
                    // no done notification.
                    val interruptedResponse =
                        status != "completed" || discardAssistantAudio
                    responseActive = false
                    var executedFunction = false
                    if (!interruptedResponse) {
                        val output = event.optJSONObject("response")
                            ?.optJSONArray("output")
                        if (output != null) {
                            // Function calls are taken again from the final output list.
                            // maybeExecuteFunction skips any call id that is already pending or
                            // completed, so each call runs once.
                            repeat(output.length()) { index ->
                                val item = output.optJSONObject(index)
                                    ?: return@repeat
                                // Becomes true for any function_call in the output, even one
                                // already started from output_item.done.
                                executedFunction = executedFunction ||
                                    item.optString("type") == "function_call"
                                maybeExecuteFunction(item)
                            }
                        }
                    }
                    // When a tool ran, its result later sends response.create, so the idle status
                    // and onResponseDone wait for that follow-up response.
                    if (!executedFunction && !interruptedResponse) {
                        if (synchronized(pendingCalls) { pendingCalls.isEmpty() }) {
                            postStatus("ChatGPT est disponible — parle ou interromps-moi.")
                        }
                        notifyResponseDoneAfterPlayback()
                    }
                    // Reset so that the next response starts with its audio enabled.
                    discardAssistantAudio = false
                }

                "error" -> postStatus(
                    event.optJSONObject("error")?.optString("message")
                        ?: "Erreur Realtime.",
                )
            }
        }

        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?,
        ) {
            // Failures after stop, or before a session is running, are not reported.
            if (!running || stopping) return
            fail("Connexion vocale interrompue. Relance le mode Live.")
        }

        // The server ends the session by closing the socket normally, for example at its time
        // limit. Only onClosing is called until this side closes too, so it is handled as a failure.
        override fun onClosing(
            webSocket: WebSocket,
            code: Int,
            reason: String,
        ) = onFailure(webSocket, IOException(reason), null)
    }

    // Suspends while the console API issues a client secret for the target session, voice mode and
    // device type, then opens the socket, and onOpen continues the startup. It throws if already
    // running, if RECORD_AUDIO is not granted, or if the secret's value does not start with ek_ or
    // its URL is not a wss URL on api.openai.com.
    suspend fun start() {
        if (running) error("Une conversation vocale est déjà active.")
        if (
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("La permission microphone est nécessaire.")
        }
        val secret = api.voiceClientSecret(
            target.sessionId,
            target.voiceMode,
            if (tablet) "tablet" else "phone",
        )
        val token = secret.optString("value")
        val url = secret.optString("websocketUrl")
        if (!token.startsWith("ek_") || !url.startsWith("wss://api.openai.com/")) {
            throw IOException("Session vocale Realtime invalide.")
        }
        // A stop while the secret was fetched ends the session before it connects.
        if (stopping) return

        // running is set before the socket exists so that onOpen's guard lets the session through.
        running = true
        stopping = false
        muted = false
        postStatus("Connexion à ChatGPT Live…")
        // newWebSocket returns at once; open, messages and failures all arrive on listener.
        socket = api.client.newWebSocket(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .build(),
            listener,
        )
    }

    // Checks the permission again and switches the audio mode to communication. It then tries each
    // capture rate, with the VOICE_COMMUNICATION source first and MIC second. The first
    // AudioRecord that initialises and reports recording is kept, and every other candidate is
    // released. It then attaches the effects that are available and launches the capture loop.
    @SuppressLint("MissingPermission")
    private fun startCapture() {
        if (
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.RECORD_AUDIO,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("La permission microphone a été retirée.")
        }
        previousAudioMode = audioManager.mode
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        var selected: AudioRecord? = null
        var minimum = 0
        selectedSourceAndRate@ for (rate in RealtimeAudioPolicy.captureRates(tablet)) {
            val base = AudioRecord.getMinBufferSize(
                rate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (base <= 0) continue
            for (source in intArrayOf(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.MIC,
            )) {
                val candidate = runCatching {
                    // The buffer is twice the minimum but never under 200 ms of audio: at 24000
                    // Hz, rate / 5 is 4800 bytes, which is 2400 16-bit samples.
                    AudioRecord(
                        source,
                        rate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        (base * 2).coerceAtLeast(rate / 5),
                    )
                }.getOrNull() ?: continue
                if (candidate.state == AudioRecord.STATE_INITIALIZED &&
                    runCatching {
                        candidate.startRecording()
                        // startRecording can return without recording, so the recording state is
                        // checked as well.
                        candidate.recordingState == AudioRecord.RECORDSTATE_RECORDING
                    }.getOrDefault(false)
                ) {
                    minimum = base
                    captureSampleRate = rate
                    selected = candidate
                    break@selectedSourceAndRate
                }
                candidate.release()
            }
        }
        val audio = selected
            ?: throw IOException(
                "Microphone Android indisponible aux fréquences compatibles.",
            )
        recorder = audio
        // Each effect is optional: an unavailable or failing effect leaves its field null and
        // capture goes on.
        noiseSuppressor = runCatching {
            if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(audio.audioSessionId) else null
        }.getOrNull()?.apply { enabled = true }
        echoCanceler = runCatching {
            if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(audio.audioSessionId) else null
        }.getOrNull()?.apply { enabled = true }
        // Gain control is enabled only on phones; on tablets it is created but left disabled.
        gainControl = runCatching {
            if (AutomaticGainControl.isAvailable()) AutomaticGainControl.create(audio.audioSessionId) else null
        }.getOrNull()?.apply { enabled = !tablet }

        captureJob = scope.launch {
            // This is 40 ms of 16-bit mono audio: 24000 * 40 / 1000 * 2 = 1920 bytes, and 16000 Hz
            // gives 1280. The floor is 640 bytes.
            val frameBytes = (
                captureSampleRate * 40 / 1_000 * 2
                ).coerceAtLeast(640)
            // minOf of frameBytes and a value never below frameBytes is always frameBytes, so each
            // read asks for one 40 ms frame.
            val frameSize = minOf(frameBytes, (minimum * 2).coerceAtLeast(frameBytes))
            val frame = ByteArray(frameSize)
            while (running && !stopping) {
                val count = audio.read(frame, 0, frame.size)
                // Zero or an error code skips the frame, and the loop keeps reading until stop
                // clears running.
                if (count <= 0) continue

                // Samples are little-endian 16-bit: the second byte is the high byte, and the
                // first is masked to unsigned before being combined.
                var energy = 0.0
                var index = 0
                while (index + 1 < count) {
                    val sample = (frame[index + 1].toInt() shl 8) or
                        (frame[index].toInt() and 0xFF)
                    val value = sample.toShort().toDouble()
                    energy += value * value
                    index += 2
                }
                // RMS is normalised by the full scale of 32768 to about 0 to 1. count / 2 is the
                // sample count, so 1920 bytes gives 960 samples.
                val nativeRms = if (count > 1) {
                    sqrt(energy / (count / 2)) / 32768.0
                } else 0.0
                val now = SystemClock.elapsedRealtime()
                val modelPlaybackBlocked = outputGate.isBlocked(now)
                val peerPlaybackActive = now < peerPlaybackUntilMs
                val wholeInputProtected = inputBlocked(now)
                // An open probe keeps the target chosen when it paused. Otherwise the peer is the
                // target only while no model audio is due, so model playback takes precedence.
                val targetsPeer = if (localProbePaused) {
                    localProbeTargetsPeer
                } else {
                    !modelPlaybackBlocked && peerPlaybackActive
                }
                // Local detection is off while a server probe is awaiting and during the
                // late-transcript guard, so a stale frame cannot open a second probe.
                val bargeInAction = when {
                    serverProbeAwaiting || now < lateProbeTranscriptGuardUntilMs ->
                        TabletBargeInAction.NONE
                    else -> localBargeIn.observe(
                        tablet = tablet,
                        muted = muted,
                        playbackBlocked = modelPlaybackBlocked ||
                            peerPlaybackActive ||
                            localProbePaused,
                        playbackPaused = localProbePaused,
                        captureRms = nativeRms,
                        modelOutputRms = (
                            if (targetsPeer) peerPlaybackLevels
                            else playbackLevels
                        ).rmsNear(now),
                        nowMs = now,
                    )
                }
                handleLocalBargeIn(bargeInAction, now, targetsPeer)
                // Decides whether the current frame may bypass the input gate during a server
                // probe.
                var streamPendingAudio = true
                if (
                    bargeInAction == TabletBargeInAction.PAUSE_FOR_CONFIRMATION &&
                    localProbePaused
                ) {
                    // Echo already buffered in the recorder is read and thrown away before the
                    // server buffer is cleared and the probe begins. A read error ends the
                    // session.
                    if (!drainCapturedEcho(audio, frame)) {
                        fail("Le microphone tablette n’a pas pu vider son ancien écho.")
                        break
                    }
                    beginServerProbe()
                    // Do not mix the triggering frame into the probe stream.
                    // Pause opens an empty turn; following tablet audio is
                    // streamed normally.
                    streamPendingAudio = false
                }

                // While a server probe is awaiting, frames are streamed even if the policy blocks
                // the microphone, so the server can transcribe the speech. The triggering frame is
                // left to the normal gate.
                val wholeInputGated = wholeInputProtected &&
                    !(serverProbeAwaiting && streamPendingAudio)
                // Muted or gated frames still feed the level meter below but are not sent.
                if (!muted && !wholeInputGated) {
                    val pcm = RealtimeAudioPolicy.resamplePcm16(
                        input = frame,
                        count = count,
                        sourceRate = captureSampleRate,
                        targetRate = 24000,
                    )
                    socket?.send(
                        JSONObject()
                            .put("type", "input_audio_buffer.append")
                            .put("audio", Base64.encodeToString(pcm, Base64.NO_WRAP))
                            .toString(),
                    )
                }
                // Scaled by 4.5 for the meter: an RMS of 0.1 shows as 0.45, and anything from
                // about 0.22 upward shows as full.
                val level = (nativeRms * 4.5).coerceIn(0.0, 1.0).toFloat()
                main.post { onLevel(level) }
            }
        }
    }

    // Opens a 24 kHz mono streaming AudioTrack for voice communication and starts a coroutine that
    // writes playbackQueue into it in arrival order.
    @SuppressLint("MissingPermission")
    private fun startPlayback() {
        val minimum = AudioTrack.getMinBufferSize(
            24000,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minimum <= 0) throw IOException("La sortie audio 24 kHz est indisponible.")
        // The buffer is four times the minimum but at least 9600 bytes, which is 200 ms at 24000
        // Hz in 16-bit mono.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(24000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes((minimum * 4).coerceAtLeast(9_600))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // A track that failed to initialise is released before the error is thrown.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            throw IOException("Haut-parleur Android indisponible.")
        }
        player = track
        track.play()
        playbackJob = scope.launch {
            // The loop ends when stop closes the channel or cancels the scope.
            for (chunk in playbackQueue) {
                if (!running) break
                // Captured per chunk: once an interrupt bumps playbackEpoch, the rest of this
                // chunk is dropped.
                val epoch = playbackEpoch
                var offset = 0
                while (offset < chunk.size && running && epoch == playbackEpoch) {
                    // While a local probe holds playback, keep the buffered
                    // audio and wait for it to be confirmed or rejected.
                    if (localProbePaused) {
                        kotlinx.coroutines.delay(10L)
                        continue
                    }
                    if (!running || epoch != playbackEpoch) break
                    // Writes at most 1920 bytes, or 40 ms, at a time, so a pause or interrupt
                    // takes effect between slices.
                    val count = minOf(1_920, chunk.size - offset)
                    val written = synchronized(playbackIoLock) {
                        // Rechecked under the lock because a probe pause or interrupt may have
                        // happened since the loop test. Returning 0 makes the loop wait 5 ms and
                        // try again.
                        if (localProbePaused || epoch != playbackEpoch) 0
                        else track.write(chunk, offset, count, AudioTrack.WRITE_BLOCKING)
                    }
                    if (written > 0) {
                        offset += written
                    } else {
                        kotlinx.coroutines.delay(5L)
                    }
                }
            }
        }
    }

    // Reads without blocking up to 32 times into scratch and discards the data. It returns true
    // once a read returns 0, meaning nothing is buffered, or after 32 reads, and false on a
    // negative error code.
    private fun drainCapturedEcho(
        audio: AudioRecord,
        scratch: ByteArray,
    ): Boolean {
        repeat(32) {
            val byteCount = audio.read(
                scratch,
                0,
                scratch.size,
                AudioRecord.READ_NON_BLOCKING,
            )
            when {
                byteCount == 0 -> return true
                byteCount < 0 -> return false
            }
        }
        return true
    }

    // Handles one response.output_audio.delta. It records when a new output item starts, decodes
    // the base64 PCM, extends the gate and level timeline by the chunk's length, posts the new
    // deadline and queues the bytes.
    private fun enqueueAudio(event: JSONObject) {
        if (discardAssistantAudio) return
        event.optString("item_id")
            .takeIf(String::isNotBlank)
            ?.let { itemId ->
                if (itemId != currentOutputItemId) {
                    currentOutputItemId = itemId
                    // The head position in frames when the item's first chunk arrives;
                    // interruptPlayback measures played time from here. With no player it is 0.
                    outputItemStartFrame =
                        player?.playbackHeadPosition?.toLong() ?: 0L
                }
            }
        // Undecodable deltas are dropped before they reach the gate, so deadlines count only audio
        // that will be queued.
        val chunk = runCatching {
            Base64.decode(event.optString("delta"), Base64.DEFAULT)
        }.getOrNull() ?: return
        val now = SystemClock.elapsedRealtime()
        // At 24000 Hz a 4800-byte chunk holds 2400 samples, which is 100 ms of audio.
        val deadline = outputGate.appendPcm16(
            byteCount = chunk.size,
            sampleRate = 24000,
            nowMs = now,
        )
        playbackLevels.appendPcm16(
            chunk = chunk,
            sampleRate = 24000,
            nowMs = now,
        )
        main.post { onPlaybackDeadline(deadline) }
        // The player coroutine consumes this unlimited queue in order.
        playbackQueue.trySend(chunk)
    }

    // Filters and deduplicates a completed user transcription. It then confirms a pending probe,
    // runs a local command, handles a spoken stop or requests a response. Ignored probe items and
    // late results are dropped before the item is marked processed. A probe is confirmed before
    // command handling, so a local command also ends the paused reply.
    private fun handleUserTranscript(event: JSONObject) {
        val transcript = event.optString("transcript").trim()
        // Transcripts the probe policy rejects are dropped entirely: they neither confirm a probe
        // nor reach the user, and an open probe then ends by failure or timeout.
        if (!TabletServerProbePolicy.confirmsTranscript(transcript)) return
        event.optString("item_id")
            .takeIf(String::isNotBlank)
            ?.let { itemId ->
                val ignored = synchronized(ignoredProbeInputItems) {
                    // remove both tests for the mark and consumes it, so only the first transcript
                    // of a rejected probe item is skipped.
                    ignoredProbeInputItems.remove(itemId)
                }
                if (ignored) {
                    postStatus("Transcription tardive ignorée — la réponse continue.")
                    return
                }
            }
        val eventAt = SystemClock.elapsedRealtime()
        if (
            !serverProbeAwaiting &&
            tablet &&
            eventAt < lateProbeTranscriptGuardUntilMs &&
            inputBlocked(eventAt)
        ) {
            postStatus("Transcription tardive ignorée — la réponse continue.")
            return
        }
        event.optString("item_id")
            .takeIf(String::isNotBlank)
            ?.let { itemId ->
                val firstTranscription = synchronized(processedInputItems) {
                    // add returns false for a repeated item id, so a second completion for the
                    // same item is ignored.
                    processedInputItems.add(itemId)
                }
                if (!firstTranscription) return
            }
        if (serverProbeAwaiting && localProbePaused) {
            confirmServerProbe()
        }

        // A consumed local command creates no response and is not shown as a user transcript.
        if (onLocalCommand(transcript)) {
            postStatus("Commande Android exécutée localement.")
            return
        }

        // Only processed, non-command user turns update this marker.
        val normalizedTranscript = VoiceCommandPolicy.normalizedSpeech(transcript)
        // Wall-clock time of the last accepted turn, stored alongside its normalised text.
        val acceptedAt = System.currentTimeMillis()
        lastAcceptedUserTranscript = normalizedTranscript
        lastAcceptedUserAt = acceptedAt
        main.post { onUserTranscript(transcript) }

        if (VoiceCommandPolicy.isVoiceStopCommand(transcript)) {
            // A spoken stop command never creates a new response.
            if (
                VoiceCommandPolicy.shouldInterruptChatGPT(
                    transcript,
                    duo = target.voiceMode == "duo",
                )
            ) {
                interruptPlayback(fromServer = false)
                postStatus("Réponse stoppée — ChatGPT t’écoute.")
            }
        } else {
            // A new request turns assistant audio back on even if an interrupt set the discard
            // flag.
            discardAssistantAudio = false
            // In duo mode the policy can decline a response for this transcript, in which case
            // none is created here.
            if (!VoiceCommandPolicy.shouldCreateChatGPTResponse(
                    transcript,
                    duo = target.voiceMode == "duo",
                )
            ) {
                postStatus("Demande adressée à Gemini — ChatGPT reste à l’écoute.")
                return
            }
            socket?.send(
                JSONObject()
                    .put("type", "response.create")
                    .toString(),
            )
        }
    }

    // Cuts the assistant off at once. It clears any probe state, drops queued and buffered audio,
    // tells the server how much was heard, and resets the gate, the level timeline and the
    // detector. fromServer skips response.cancel when the server itself detected speech.
    private fun interruptPlayback(fromServer: Boolean) {
        discardAssistantAudio = true
        responseDoneJob?.cancel()
        // Bumped before draining, so a chunk the playback loop has already taken is abandoned
        // mid-write.
        playbackEpoch += 1
        localProbePaused = false
        localProbePausedAt = 0L
        localProbeTargetsPeer = false
        serverProbeAwaiting = false
        serverProbeItemId = null
        lateProbeTranscriptGuardUntilMs = 0L
        probeTimeoutJob?.cancel()
        while (playbackQueue.tryReceive().isSuccess) {
            // Discard queued assistant audio immediately.
        }
        val audio = player
        // Played time of the current item. For example, 36000 frames past outputItemStartFrame at
        // 24000 Hz is 1500 ms. With no player the difference is 0, and negative values clamp to 0.
        val playedMs = (
            (audio?.playbackHeadPosition?.toLong() ?: outputItemStartFrame) -
                outputItemStartFrame
            )
            .coerceAtLeast(0L) * 1_000L /
            24000L
        val audioEnd = playedMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // Pause and flush discard what the track still holds. Volume goes back to 1 and play
        // restarts so later responses are audible even if a probe had muted the track.
        audio?.let { synchronized(playbackIoLock) {
            runCatching {
                it.pause()
                it.flush()
                it.setVolume(1f)
                it.play()
            }
        } }

        // Speech detected by the server needs no explicit cancel.
        if (responseActive && !fromServer) {
            socket?.send(
                JSONObject()
                    .put("type", "response.cancel")
                    .toString(),
            )
        }
        // Truncation makes the server's copy of the item end at audioEnd ms, matching what was
        // actually played.
        currentOutputItemId?.let { itemId ->
            socket?.send(
                JSONObject()
                    .put("type", "conversation.item.truncate")
                    .put("item_id", itemId)
                    .put("content_index", 0)
                    .put("audio_end_ms", audioEnd)
                    .toString(),
            )
        }
        responseActive = false
        currentOutputItemId = null
        // The gate and timeline are cleared to now, and the posted deadline is now, meaning no
        // assistant audio remains.
        val silenceDeadline = SystemClock.elapsedRealtime()
        outputGate.clear(silenceDeadline)
        playbackLevels.clear(silenceDeadline)
        localBargeIn.reset()
        main.post { onPlaybackDeadline(silenceDeadline) }
    }

    // Applies the detector's action for one capture frame. PAUSE_FOR_CONFIRMATION pauses either
    // the peer, through the callback, or the local track, and it counts only if the pause took
    // effect; otherwise the detector is reset. CONFIRM_INTERRUPT ends the pause by stopping the
    // targeted output.
    private fun handleLocalBargeIn(
        action: TabletBargeInAction,
        nowMs: Long,
        probeTargetsPeer: Boolean,
    ) {
        when (action) {
            TabletBargeInAction.NONE -> Unit
            TabletBargeInAction.PAUSE_FOR_CONFIRMATION -> {
                if (localProbePaused) return
                val paused = if (probeTargetsPeer) {
                    onPausePeerPlayback()
                } else {
                    // The track is muted and paused; the pause is then kept only if the output
                    // gate says model audio is still due.
                    player?.let { audio ->
                        synchronized(playbackIoLock) {
                            runCatching {
                                audio.setVolume(0f)
                                audio.pause()
                            }
                        }
                    }
                    outputGate.isBlocked(nowMs)
                }
                if (paused) {
                    localProbePaused = true
                    localProbePausedAt = nowMs
                    localProbeTargetsPeer = probeTargetsPeer
                    // A pending done notification would fire while playback is only paused, so it
                    // is cancelled; a resume schedules it again.
                    responseDoneJob?.cancel()
                    postStatus("Voix proche détectée — vérification sans couper la réponse…")
                } else {
                    localBargeIn.reset()
                }
            }

            TabletBargeInAction.RESUME_PLAYBACK -> {
                resumeAfterRejectedProbe(nowMs)
            }

            TabletBargeInAction.CONFIRM_INTERRUPT -> {
                if (localProbePaused && running) {
                    val targetedPeer = localProbeTargetsPeer
                    localProbePaused = false
                    localProbePausedAt = 0L
                    localProbeTargetsPeer = false
                    // For a peer, clearing its deadline and levels is enough; the peer's own
                    // playback is left to its owner.
                    if (targetedPeer) {
                        peerPlaybackUntilMs = 0L
                        peerPlaybackLevels.clear(nowMs)
                    } else {
                        interruptPlayback(fromServer = false)
                    }
                    main.post(onSpeechStarted)
                    postStatus("Je t’écoute — réponse stoppée par ta voix.")
                }
            }
        }
    }

    // Starts a server check of a local barge-in. The server input buffer is cleared so that only
    // audio after the pause is transcribed. A timeout job resumes playback if nothing confirms the
    // probe in time.
    private fun beginServerProbe() {
        socket?.send(
            JSONObject()
                .put("type", "input_audio_buffer.clear")
                .toString(),
        )
        serverProbeItemId = null
        lateProbeTranscriptGuardUntilMs = 0L
        serverProbeAwaiting = true
        probeTimeoutJob?.cancel()
        probeTimeoutJob = scope.launch {
            kotlinx.coroutines.delay(TABLET_SERVER_PROBE_TIMEOUT_MS)
            // Acts only if the same probe is still open; confirmation, rejection and interrupts
            // all clear these flags or cancel this job.
            if (running && !stopping && serverProbeAwaiting && localProbePaused) {
                socket?.send(
                    JSONObject()
                        .put("type", "input_audio_buffer.clear")
                        .toString(),
                )
                val timeoutAt = SystemClock.elapsedRealtime()
                // The probe's item id, if speech_started supplied one, is remembered so its late
                // transcript is ignored.
                rememberIgnoredProbeItem()
                serverProbeAwaiting = false
                // The server may deliver a short utterance after the visible
                // timeout. Never let that stale proof stop the response later.
                lateProbeTranscriptGuardUntilMs = timeoutAt + TABLET_LATE_TRANSCRIPT_GUARD_MS
                localBargeIn.rejectProbe(timeoutAt)
                resumeAfterRejectedProbe(timeoutAt)
                postStatus("Aucune parole confirmée — la réponse continue.")
            }
        }
    }

    // Ends a probe because the server transcribed real speech. A peer target only loses its
    // deadline and levels, while model playback is interrupted in full, which also clears the
    // local probe flags.
    private fun confirmServerProbe() {
        if (!serverProbeAwaiting || !localProbePaused) return
        serverProbeAwaiting = false
        serverProbeItemId = null
        lateProbeTranscriptGuardUntilMs = 0L
        probeTimeoutJob?.cancel()
        val now = SystemClock.elapsedRealtime()
        if (localProbeTargetsPeer) {
            localProbePaused = false
            localProbePausedAt = 0L
            localProbeTargetsPeer = false
            peerPlaybackUntilMs = 0L
            peerPlaybackLevels.clear(now)
        } else {
            interruptPlayback(fromServer = false)
        }
        main.post(onSpeechStarted)
        postStatus("Parole confirmée — réponse stoppée.")
    }

    // Performs the same cleanup as the timeout: clears the server buffer, marks the item ignored,
    // opens the late guard, informs the detector and resumes playback.
    private fun rejectServerProbe(reason: String) {
        if (!serverProbeAwaiting || !localProbePaused) return
        serverProbeAwaiting = false
        probeTimeoutJob?.cancel()
        // Discard any server VAD/transcription still queued for the rejected
        // probe.
        socket?.send(
            JSONObject()
                .put("type", "input_audio_buffer.clear")
                .toString(),
        )
        val rejectedAt = SystemClock.elapsedRealtime()
        rememberIgnoredProbeItem()
        lateProbeTranscriptGuardUntilMs = rejectedAt + TABLET_LATE_TRANSCRIPT_GUARD_MS
        localBargeIn.rejectProbe(rejectedAt)
        resumeAfterRejectedProbe(rejectedAt)
        postStatus(reason)
    }

    // Keeps at most 16 ids: when the set is full, it is cleared entirely before the new id is
    // added. A probe with no known item id records nothing.
    private fun rememberIgnoredProbeItem() {
        val item = serverProbeItemId
        serverProbeItemId = null
        if (item.isNullOrBlank()) return
        synchronized(ignoredProbeInputItems) {
            if (ignoredProbeInputItems.size >= 16) ignoredProbeInputItems.clear()
            ignoredProbeInputItems += item
        }
    }

    // Resumes whichever output the probe paused and shifts its timelines by the pause length, so
    // deadlines still match audio that has not played. Paused at 10000 and resumed at 10700 gives
    // an elapsed time of 700. Levels are extended from 10000 by 700 ms, and the peer deadline
    // moves 700 ms later but never before now.
    private fun resumeAfterRejectedProbe(nowMs: Long) {
        if (!localProbePaused) return
            val elapsed = (nowMs - localProbePausedAt).coerceAtLeast(0L)
            val resumeTargetedPeer = localProbeTargetsPeer
            localProbePaused = false
            localProbePausedAt = 0L
            localProbeTargetsPeer = false
            if (resumeTargetedPeer) {
                peerPlaybackLevels.extendFrom(nowMs - elapsed, elapsed)
                peerPlaybackUntilMs = (peerPlaybackUntilMs + elapsed)
                    .coerceAtLeast(nowMs)
                onResumePeerPlayback()
        } else {
            playbackLevels.extendFrom(nowMs - elapsed, elapsed)
            val resumedDeadline = outputGate.extend(elapsed)
            player?.let { audio ->
                synchronized(playbackIoLock) {
                    runCatching {
                        audio.setVolume(1f)
                        audio.play()
                    }
                }
            }
            main.post { onPlaybackDeadline(resumedDeadline) }
            // If the response finished while paused, its done notification, cancelled at the
            // pause, is scheduled again.
            if (!responseActive) notifyResponseDoneAfterPlayback()
        }
        postStatus("Écho vérifié — la réponse continue.")
    }

    // Sends response.cancel only when a response is active, and does nothing before start or after
    // stop.
    fun interruptCurrentResponse() {
        if (!running || stopping) return
        interruptPlayback(fromServer = false)
        postStatus("Réponse ChatGPT stoppée — le Live reste ouvert.")
    }

    // Replaces the deadline outright, so it can also shorten or clear it; negative values become
    // 0.
    fun setPeerPlaybackDeadline(deadlineElapsedMs: Long) {
        peerPlaybackUntilMs = deadlineElapsedMs.coerceAtLeast(0L)
    }

    // Only ever extends the peer deadline. It records the frame's level starting now, for barge-in
    // comparison when the peer is the target.
    fun addPeerPlaybackFrame(
        byteCount: Int,
        rms: Double,
        deadlineElapsedMs: Long,
    ) {
        val now = SystemClock.elapsedRealtime()
        peerPlaybackUntilMs = max(
            peerPlaybackUntilMs,
            deadlineElapsedMs.coerceAtLeast(0L),
        )
        peerPlaybackLevels.appendLevel(
            byteCount = byteCount,
            sampleRate = 24000,
            rms = rms,
            startMs = now,
        )
    }

    // Adds a peer's text to the conversation as a user message item. It returns false for blank
    // text, a stopped session or a missing socket; otherwise it returns OkHttp's send result,
    // which is false when the message cannot be queued.
    fun addPeerContext(
        provider: String,
        text: String,
    ): Boolean {
        val context = text.trim()
        if (context.isBlank() || !running || stopping) return false
        val activeSocket = socket ?: return false
        // Only adds the peer's text as context; no response is requested.
        val item = JSONObject()
            .put("type", "conversation.item.create")
            .put(
                "item",
                JSONObject()
                    .put("type", "message")
                    .put("role", "user")
                    .put(
                        "content",
                        org.json.JSONArray().put(
                            JSONObject()
                                .put("type", "input_text")
                                .put(
                                    "text",
                                    DuoTurnPolicy.peerContext(provider, context),
                                ),
                        ),
                    ),
            )
        return activeSocket.send(item.toString())
    }

    // The microphone is blocked according to the policy when model audio is still due or a probe
    // holds playback, or while peer playback runs.
    private fun inputBlocked(nowMs: Long): Boolean = LiveInputPolicy.shouldBlockMicrophone(
        tablet = tablet,
        modelPlaybackBlocked =
            outputGate.isBlocked(nowMs) || localProbePaused,
        peerPlaybackBlocked = nowMs < peerPlaybackUntilMs,
    )

    // Schedules onResponseDone 80 ms after the gate says playback ends, so 500 ms remaining waits
    // 580 ms. It cancels any earlier schedule first and does nothing while a probe holds playback.
    private fun notifyResponseDoneAfterPlayback() {
        responseDoneJob?.cancel()
        if (localProbePaused) return
        responseDoneJob = scope.launch {
            val delayMs = outputGate.remainingMs(SystemClock.elapsedRealtime()) + 80L
            if (delayMs > 0L) {
                kotlinx.coroutines.delay(delayMs)
            }
            if (running && !stopping) {
                main.post { onResponseDone() }
            }
        }
    }

    // Runs one function_call item through the console API on the IO scope. It then sends the
    // result back to the model and requests a follow-up response.
    private fun maybeExecuteFunction(item: JSONObject) {
        if (item.optString("type") != "function_call") return
        val callId = item.optString("call_id")
        // A blank id, a completed id, or an id already pending is skipped. pendingCalls.add is
        // both the test and the claim. Both sets change under the pendingCalls lock, since tool
        // calls complete on the IO pool while the socket thread reads here.
        if (
            callId.isBlank() ||
            synchronized(pendingCalls) { callId in completedCalls || !pendingCalls.add(callId) }
        ) {
            return
        }
        val name = item.optString("name")
        // Unparseable arguments become an empty object rather than aborting the call.
        val arguments = runCatching {
            JSONObject(item.optString("arguments", "{}"))
        }.getOrDefault(JSONObject())
        postStatus(
            if (name == "read_codex_status") {
                "Lecture de l’état Codex…"
            } else {
                "Instruction transmise à Codex en arrière-plan…"
            },
        )
        scope.launch {
            // Any failure becomes a failed-state result, so the model still receives a
            // function_call_output for this call id.
            val result = runCatching {
                api.voiceTool(
                    sessionId = target.sessionId,
                    name = name,
                    arguments = arguments,
                    clientRequestId = "voice-$callId",
                    model = target.model,
                    effort = target.effort,
                    permissionMode = target.permissionMode,
                ).optJSONObject("result")
                    ?: JSONObject().put("state", "unknown")
            }.getOrElse { error ->
                JSONObject()
                    .put("state", "failed")
                    .put("error", error.message ?: "Le pont Codex a échoué.")
            }
            // Marked completed before the running check, so a late duplicate of this call id is
            // still skipped.
            synchronized(pendingCalls) { pendingCalls -= callId; completedCalls += callId }
            if (!running) return@launch

            // The output item is sent before response.create, so the new response can see the tool
            // result.
            socket?.send(
                JSONObject()
                    .put("type", "conversation.item.create")
                    .put(
                        "item",
                        JSONObject()
                            .put("type", "function_call_output")
                            .put("call_id", callId)
                            .put("output", result.toString()),
                    )
                    .toString(),
            )
            socket?.send(
                JSONObject()
                    .put("type", "response.create")
                    .toString(),
            )
            postStatus(
                if (result.optBoolean("active")) {
                    "Codex travaille en arrière-plan; ChatGPT reste disponible."
                } else {
                    "État Codex reçu — réponse vocale…"
                },
            )
        }
    }

    // Muting only stops sending audio; the capture loop keeps reading and reporting the level.
    fun toggleMute(): Boolean {
        muted = !muted
        postStatus(
            if (muted) {
                "Microphone coupé."
            } else {
                "Microphone réactivé — parle naturellement."
            },
        )
        return muted
    }

    // Tears the session down in order. Flags come first so loops and callbacks exit, followed by
    // the socket with normal close code 1000 and all jobs. Next come the recorder and effects, the
    // saved audio mode, the player and the queue, then all probe state. The scope is cancelled
    // last, and onLevel(0) and onStopped are posted to main.
    fun stop(finalMessage: String? = null) {
        if (!running && stopping) return
        running = false
        stopping = true
        socket?.close(1_000, "voice-complete")
        socket = null
        captureJob?.cancel()
        playbackJob?.cancel()
        responseDoneJob?.cancel()
        probeTimeoutJob?.cancel()
        recorder?.let { audio ->
            runCatching { audio.stop() }
            audio.release()
        }
        recorder = null
        echoCanceler?.release()
        echoCanceler = null
        noiseSuppressor?.release()
        noiseSuppressor = null
        gainControl?.release()
        gainControl = null
        runCatching { audioManager.mode = previousAudioMode }
        player?.let { audio ->
            runCatching {
                audio.pause()
                audio.flush()
                audio.stop()
            }
            audio.release()
        }
        player = null
        // Closing ends the playback loop over the channel; later trySend calls fail without
        // throwing.
        playbackQueue.close()
        responseActive = false
        discardAssistantAudio = false
        processedInputItems.clear()
        ignoredProbeInputItems.clear()
        peerPlaybackUntilMs = 0L
        localProbePaused = false
        localProbePausedAt = 0L
        localProbeTargetsPeer = false
        serverProbeAwaiting = false
        serverProbeItemId = null
        lateProbeTranscriptGuardUntilMs = 0L
        // A playback write still in flight sees the changed epoch and stops.
        playbackEpoch += 1
        scope.cancel()
        main.post {
            onLevel(0f)
            onStopped(finalMessage)
        }
    }

    // The message is reported as status and also passed to onStopped as the reason.
    private fun fail(message: String) {
        postStatus(message)
        stop(message)
    }

    private fun postStatus(message: String) = main.post { onStatus(message) }
}
