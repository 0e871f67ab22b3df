/*
 * Hosts the console's Compose screen and carries out the work that needs an Android context:
 * importing shared content, opening, sharing and installing downloaded files, dictation, live
 * voice conversations and local voice commands. The screen receives callback objects built around
 * this activity, and these reach its public methods; those methods pass results into the
 * ConsoleViewModel, through viewModel and its api. Capture state lives in mutable fields:
 * recorder, recognizer or realtimeDictation for dictation, and liveVoiceMode with the two engine
 * fields for live voice. The start methods set these fields, and the finish, cancel or stop
 * methods clear them before releasing the resource. Network and file work runs in lifecycleScope,
 * and file writes are moved to Dispatchers.IO.
 */
package com.melvifen.codexnative

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import com.melvifen.codexnative.data.ConsoleSession
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.DictationMode
import com.melvifen.codexnative.data.NativeUpdate
import com.melvifen.codexnative.platform.AndroidLocalAction
import com.melvifen.codexnative.platform.AndroidLocalActionDecision
import com.melvifen.codexnative.platform.AndroidLocalActionPolicy
import com.melvifen.codexnative.platform.AndroidLocalActionRejection
import com.melvifen.codexnative.platform.DocumentViewerActivity
import com.melvifen.codexnative.platform.DuoTurnPolicy
import com.melvifen.codexnative.platform.GeminiLiveConversation
import com.melvifen.codexnative.platform.RealtimeDictation
import com.melvifen.codexnative.platform.RealtimeVoiceConversation
import com.melvifen.codexnative.platform.ScreenshotMonitor
import com.melvifen.codexnative.platform.VoiceCodexContext
import com.melvifen.codexnative.platform.VoiceCommandPolicy
import com.melvifen.codexnative.ui.CodexNativeTheme
import com.melvifen.codexnative.ui.ConsoleScreen
import com.melvifen.codexnative.ui.RichAttachment
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Activity that owns the microphone, recognizer and voice-engine handles. These fields live only
 * as long as the activity, while the view model keeps the UI state across recreation.
 */
class MainActivity : ComponentActivity() {
    // What by viewModels() expands to, with the root package's producer objects.
    internal val viewModel: ConsoleViewModel by ViewModelLazy(
        ConsoleViewModel::class,
        MainActivityViewModelStoreProducer(this),
        DefaultViewModelFactoryProvider(this),
        MainActivityCreationExtrasProducer(null, this),
    )

    /**
     * Non-null only while a ChatGPT Live engine runs, in single or duo mode. The engine's
     * onStopped compares itself with this field by identity, so the exit of a replaced engine is
     * ignored.
     */
    internal var realtimeVoiceConversation: RealtimeVoiceConversation? = null
    /**
     * Non-null only while a Gemini Live engine runs, in single or duo mode. It is compared by
     * identity in the same way in geminiEngine's onStopped.
     */
    internal var geminiLiveConversation: GeminiLiveConversation? = null
    // "" when no live voice runs, else the provider handed to setVoiceConversation ("openai",
    // "gemini" or "duo").
    internal var liveVoiceMode: String = ""
    // Bumped on every duo user turn and on every stop, so late Gemini sends see they are stale.
    internal var duoTurnId: Long = 0L
    /**
     * The duo turn that waits for ChatGPT's answer before Gemini is prompted. It is cleared when a
     * new user turn starts, when the turn is sent, and when live voice stops.
     */
    private var pendingDuoTurn: PendingDuoTurn? = null
    /**
     * Collects ChatGPT's assistant transcript deltas for the current duo turn. It is emptied at
     * each user transcript and when duo starts, and read once the response is done.
     */
    private val chatGptAnswer = StringBuilder()

    /**
     * Created in onCreate because onStart calls start on it; every screenshot it reports is added
     * to the view model as an attachment.
     */
    private lateinit var screenshotMonitor: ScreenshotMonitor
    /**
     * Action to run once the pending permission request is granted. Only one is kept, so a second
     * request made before the first answers replaces it.
     */
    private var pendingPermissionAction: (() -> Unit)? = null
    /**
     * Takes and clears the pending action before running it, so each action runs at most once; a
     * refusal drops it and shows a toast.
     */
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = pendingPermissionAction
        pendingPermissionAction = null
        if (granted) action?.invoke() else toast("Permission refusée.")
    }

    // Recorded note (MediaRecorder).
    private var recorder: MediaRecorder? = null
    /**
     * The .m4a file the recorder writes into. It is deleted on cancel and when stop fails.
     */
    private var recordingOutput: File? = null
    /**
     * Copied from startRecordedNote's directSend so that finishRecordedNote can pass it on to
     * finishAudioRecording.
     */
    private var recordingDirectSend = false
    // Live recognition (SpeechRecognizer).
    private var recognizer: SpeechRecognizer? = null
    /**
     * Final utterances from the recognizer, added through mergeRecognitionSegment.
     * liveTranscript() builds the shown text from these and recognitionPartial.
     */
    private val recognitionSegments = mutableListOf<String>()
    /**
     * Latest partial hypothesis for the utterance in progress. It is emptied when that utterance's
     * final result arrives.
     */
    private var recognitionPartial = ""
    /**
     * The draft as it was when live recognition started. Every live dictation update, finish,
     * failure and cancel passes it to the view model along with the transcript.
     */
    private var liveBaseDraft = ""
    /**
     * Pending delayed restart of the recognizer. It is cancelled before a new one is scheduled and
     * when recognition ends.
     */
    private var liveListeningJob: Job? = null
    // Long-pause dictation (RealtimeDictation).
    private var realtimeDictation: RealtimeDictation? = null
    /**
     * Draft snapshot taken when the realtime dictation started. Transcript updates, finish and
     * cancel are all applied against it.
     */
    private var dictationSnapshot: DictationDraftSnapshot? = null
    /**
     * Ticker coroutine for the capture in progress. Only one exists, because startDictationTicker
     * cancels the previous one.
     */
    private var dictationTicker: Job? = null
    /**
     * Whole seconds since the current capture started. Recognition callbacks read it so their
     * updates carry the elapsed time.
     */
    private var dictationSeconds = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screenshotMonitor = ScreenshotMonitor(this) { screenshot -> viewModel.addAttachments(listOf(screenshot)) }
        // Collects the view model's state for as long as lifecycleScope lives, which is the
        // activity's lifetime.
        lifecycleScope.launch { viewModel.state.collect(ObserveVoiceConversationCollector(this@MainActivity)) }
        // A recreated activity gets its intent again; the share was already imported then.
        if (savedInstanceState == null) handleShareIntent(intent)
        // Each callback object wraps this activity, so the screen reaches the activity's methods
        // only through these objects.
        setContent {
            CodexNativeTheme {
                ConsoleScreen(
                    viewModel = viewModel,
                    openLink = OpenLink(this),
                    openAttachment = OpenAttachment(this),
                    shareAttachment = ShareAttachment(this),
                    controlComputer = ControlComputer(this),
                    installUpdate = InstallUpdate(this),
                    requestDictation = RequestDictation(this),
                    cancelAudioRecording = CancelAudioRecording(this),
                    toggleVoiceConversation = ToggleVoiceConversation(this),
                    toggleDuoLive = ToggleDuoLive(this),
                    toggleGeminiLive = ToggleGeminiLive(this),
                    toggleGeminiLiveMute = ToggleGeminiLiveMute(this),
                    toggleRealtimeVoiceMute = ToggleRealtimeVoiceMute(this),
                    interruptChatGptResponse = InterruptChatGptResponse(this),
                    interruptGeminiResponse = InterruptGeminiResponse(this),
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent() return the newest intent before it is handled; a running activity that
        // is reused for a new share receives it here, not in onCreate.
        setIntent(intent)
        handleShareIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        screenshotMonitor.start()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from an opened file, the package installer or
        // a permission dialog.
        viewModel.onForeground()
    }

    override fun onStop() {
        // Stopped before super.onStop, so no screenshot is reported while the activity is not
        // visible.
        screenshotMonitor.stop()
        super.onStop()
    }

    override fun onDestroy() {
        // The microphone is not left open by a destroyed activity.
        if (realtimeDictation != null || recognizer != null || recorder != null) cancelAudioRecording()
        // Stops both engines and tells the view model that voice is off.
        if (liveVoiceMode.isNotEmpty()) stopLive()
        super.onDestroy()
    }

    /**
     * Handles only SEND and SEND_MULTIPLE; a null intent or any other action, such as a launcher
     * start, returns at once. Text and streams can arrive together, and either one may be empty.
     */
    private fun handleShareIntent(intent: Intent?) {
        val action = intent?.action
        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
        val uris = if (action == Intent.ACTION_SEND) {
            // Single share: the one EXTRA_STREAM uri, or an empty list when the extra is missing.
            listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        } else {
            // Multiple share: the uri list, or an empty list when the extra is missing.
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        }
        lifecycleScope.launch {
            // Copying runs on IO. The difference between uris and imported items is passed as the
            // third argument; for example, 3 shared and 2 imported gives 1.
            val imported = withContext(Dispatchers.IO) { importSharedAttachments(this@MainActivity, uris) }
            viewModel.receiveSharedContent(text, imported, uris.size - imported.size)
        }
    }

    /**
     * Posts to the UI thread, so engine threads and coroutines on other dispatchers can call it.
     */
    fun toast(message: String) {
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * When the permission is already granted, the action runs at once. Otherwise the action is
     * stored and the permission is requested, and permissionRequest's callback runs the action on
     * a grant.
     */
    private fun withPermission(permission: String, action: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            action()
        } else {
            pendingPermissionAction = action
            permissionRequest.launch(permission)
        }
    }

    // Links and files

    fun openLink(link: String) {
        // A failure to start, such as an ActivityNotFoundException when no app handles the link,
        // becomes a toast.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) }
            .onFailure { toast("Impossible d’ouvrir ce lien.") }
    }

    /**
     * A failed download has already shown a toast, so this method only returns. PDFs and images
     * open in DocumentViewerActivity; any other type goes to an app that handles ACTION_VIEW for
     * it.
     */
    fun openAttachment(attachment: RichAttachment) {
        lifecycleScope.launch {
            val (uri, mime) = downloadAttachment(attachment) ?: return@launch
            val intent = if (mime == "application/pdf" || mime.startsWith("image/")) {
                Intent(this@MainActivity, DocumentViewerActivity::class.java)
                    .setDataAndType(uri, mime)
                    .putExtra(DocumentViewerActivity.EXTRA_NAME, attachment.name)
            } else {
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
            }
            // The read grant lets the receiving activity open the FileProvider uri.
            runCatching { startActivity(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
                .onFailure { toast("Aucune application ne peut ouvrir ce fichier.") }
        }
    }

    /**
     * Uses the same download as openAttachment. The chosen app receives the typed stream with read
     * access to its uri.
     */
    fun shareAttachment(attachment: RichAttachment) {
        lifecycleScope.launch {
            val (uri, mime) = downloadAttachment(attachment) ?: return@launch
            val send = Intent(Intent.ACTION_SEND)
                .setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, "Partager le fichier…"))
        }
    }

    // Downloads through the api into the cache, which the FileProvider serves.
    private suspend fun downloadAttachment(attachment: RichAttachment): Pair<Uri, String>? {
        // Only the last path segment is kept, so "docs/a.pdf" is written as "a.pdf"; a blank name
        // falls back to the attachment id.
        val name = attachment.name.substringAfterLast('/').ifBlank { attachment.id }
        // The attachment's own type comes first. Next is a guess from the lowercased extension, so
        // "Photo.JPG" is looked up as "jpg". Last is generic binary, which is also the result for
        // a name with no dot, whose extension is empty.
        val mime = attachment.mimeType
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        // A download, write or uri failure ends in a toast and null, so callers only handle the
        // success pair.
        return runCatching {
            val bytes = viewModel.api.downloadBytes(attachment.uri)
            val file = withContext(Dispatchers.IO) {
                // Files go into cache/attachments, created if absent; an attachment with the same
                // name overwrites the earlier file.
                File(File(cacheDir, "attachments").apply { mkdirs() }, name).apply { writeBytes(bytes) }
            }
            // The authority is the package name plus ".fileprovider", and it must match the
            // provider declared in the manifest for getUriForFile to accept the file.
            FileProvider.getUriForFile(this, "$packageName.fileprovider", file) to mime
        }.onFailure { error -> toast(error.message ?: "Le fichier n’a pas pu être téléchargé.") }
            .getOrNull()
    }

    /**
     * Asks the api for a control session and opens its url in MeshControlActivity. With no "url"
     * key, optString yields an empty string, which is passed on unchanged.
     */
    fun controlComputer(computerId: String) {
        lifecycleScope.launch {
            runCatching { viewModel.api.computerControlSession(computerId).optString("url") }
                .onSuccess { url ->
                    startActivity(Intent(this@MainActivity, MeshControlActivity::class.java).putExtra(MeshControlActivity.EXTRA_URL, url))
                }
                .onFailure { error -> toast(error.message ?: "La prise de contrôle n’a pas pu démarrer.") }
        }
    }

    /**
     * The progress is set to 0 while downloading and to 100 once the bytes arrive; it returns to
     * null after success or failure. The APK is written under a name carrying the version code and
     * handed to the package installer through the FileProvider.
     */
    fun installUpdate(update: NativeUpdate) {
        lifecycleScope.launch {
            viewModel._state.update { it.copy(updateDownloadProgress = 0) }
            runCatching {
                val bytes = viewModel.api.downloadBytes(update.url)
                viewModel._state.update { it.copy(updateDownloadProgress = 100) }
                // Lowercase hex of the SHA-256 digest, two digits per byte: byte 0x0A becomes
                // "0a", and the full string has 64 characters.
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                // The expected hash is compared without regard to case, and a blank expected hash
                // passes. A mismatch throws with this message, which runCatching turns into the
                // toast.
                check(update.sha256.isBlank() || digest.equals(update.sha256, ignoreCase = true)) { "La mise à jour téléchargée est corrompue." }
                val file = withContext(Dispatchers.IO) {
                    File(cacheDir, "codex-native-${update.versionCode}.apk").apply { writeBytes(bytes) }
                }
                val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", file)
                startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            }.onFailure { error -> toast(error.message ?: "La mise à jour n’a pas pu être téléchargée.") }
            // Runs after both outcomes, because runCatching holds any failure.
            viewModel._state.update { it.copy(updateDownloadProgress = null) }
        }
    }

    // Dictation

    /**
     * Starts a capture, or finishes the one in progress. LONG_PAUSES uses RealtimeDictation; a
     * draft dictation uses the speech recognizer when the device has one, else a recorded note
     * that is transcribed; appendToDraft false sends the recorded note straight to the session.
     * The keys are not used: the engines get their credentials from the console.
     */
    fun requestDictation(
        appendToDraft: Boolean,
        chatgptApiKey: String?,
        geminiApiKey: String?,
        deepgramApiKey: String?,
        mode: DictationMode,
    ) {
        // An active capture is finished first, so the same control both starts and stops. A new
        // capture starts only when none of the three is set.
        when {
            realtimeDictation != null -> finishRealtimeDictation()
            recognizer != null -> finishLiveRecognition()
            recorder != null -> finishRecordedNote()
            else -> withPermission(Manifest.permission.RECORD_AUDIO) {
                when {
                    // LONG_PAUSES takes precedence over appendToDraft. Direct send applies only
                    // when the recorded note is chosen.
                    mode == DictationMode.LONG_PAUSES -> startRealtimeDictation()
                    appendToDraft && SpeechRecognizer.isRecognitionAvailable(this) -> startLiveRecognition()
                    else -> startRecordedNote(directSend = !appendToDraft)
                }
            }
        }
    }

    /**
     * Cancels the first active capture it finds, checking realtime dictation, then live
     * recognition, then the recorded note. Each branch clears its field before releasing, so
     * callbacks that arrive later find no active capture.
     */
    fun cancelAudioRecording() {
        stopDictationTicker()
        realtimeDictation?.let { dictation ->
            realtimeDictation = null
            dictation.cancel()
            // The snapshot taken at the start goes to the view model's cancel.
            dictationSnapshot?.let(viewModel::cancelProfessionalDictation)
            return
        }
        recognizer?.let { active ->
            recognizer = null
            liveListeningJob?.cancel()
            active.destroy()
            viewModel.cancelLiveDictation(liveBaseDraft)
            return
        }
        recorder?.let { active ->
            recorder = null
            // stop() throws when nothing was recorded; the recorder is released either way.
            runCatching { active.stop() }
            active.release()
            recordingOutput?.delete()
            recordingOutput = null
            viewModel.cancelDictation()
        }
    }

    /**
     * Replaces any running ticker and resets the count to 0. After one second onTick gets 1, after
     * two seconds 2, and so on until the ticker is cancelled.
     */
    private fun startDictationTicker(onTick: (Int) -> Unit) {
        dictationTicker?.cancel()
        dictationSeconds = 0
        dictationTicker = lifecycleScope.launch {
            while (true) {
                delay(1_000)
                dictationSeconds += 1
                onTick(dictationSeconds)
            }
        }
    }

    private fun stopDictationTicker() {
        dictationTicker?.cancel()
        dictationTicker = null
    }

    private fun startRecordedNote(directSend: Boolean) {
        // A timestamped name keeps successive notes apart in the cache.
        val output = File(cacheDir, "codex-vocal-${System.currentTimeMillis()}.m4a")
        // API 31 and later use the context constructor; older versions use the deprecated one with
        // no arguments.
        val created = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
        // MediaRecorder needs this order: source, format, encoder, file, prepare, start. On any
        // failure the recorder is released, the file removed and the error reported, and the
        // fields stay unset.
        runCatching {
            created.setAudioSource(MediaRecorder.AudioSource.MIC)
            created.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            created.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            created.setOutputFile(output.absolutePath)
            created.prepare()
            created.start()
        }.onFailure { error ->
            created.release()
            output.delete()
            viewModel.failDictation(error.message ?: "Le micro n’a pas pu démarrer.")
            return
        }
        // The fields are set only after start has succeeded, so finish and cancel never see a
        // half-built recorder.
        recorder = created
        recordingOutput = output
        recordingDirectSend = directSend
        viewModel.setDictationRecording()
        startDictationTicker(viewModel::setDictationElapsed)
    }

    private fun finishRecordedNote() {
        val active = recorder ?: return
        val output = recordingOutput ?: return
        // The fields are cleared before the slow work, so a press during transcription starts a
        // new capture instead of finishing this one again.
        recorder = null
        recordingOutput = null
        stopDictationTicker()
        // stop() throws when nothing was recorded.
        val recorded = runCatching { active.stop() }.isSuccess
        active.release()
        if (!recorded) {
            output.delete()
            viewModel.failDictation("Enregistrement trop court.")
            return
        }
        viewModel.setDictationTranscribing()
        // The session is resolved now, before the coroutine runs, with the composer target ahead
        // of the selected session. With neither, model and effort are empty and the permission
        // mode is "autonomous".
        val session = viewModel.state.value.let { it.composerTargetSession ?: it.selectedSession }
        val directSend = recordingDirectSend
        lifecycleScope.launch {
            finishAudioRecording(
                directSend,
                output,
                session?.model.orEmpty(),
                session?.effort.orEmpty(),
                session?.permissionMode ?: "autonomous",
            )
        }
    }

    private fun startLiveRecognition() {
        // The base draft and the transcript parts are reset for each new recognition.
        liveBaseDraft = viewModel.state.value.draft
        recognitionSegments.clear()
        recognitionPartial = ""
        recognizer = SpeechRecognizer.createSpeechRecognizer(this).apply { setRecognitionListener(recognitionListener) }
        // Shows the base draft with an empty transcript before any result arrives.
        viewModel.updateLiveDictation(liveBaseDraft, "")
        // Each second, the current transcript and elapsed time are pushed to the view model again.
        startDictationTicker { seconds -> viewModel.updateLiveDictation(liveBaseDraft, liveTranscript(), seconds) }
        startLiveListening()
    }

    private fun liveTranscript() = recognitionTranscript(recognitionSegments, recognitionPartial)

    /** Starts (or restarts, after each recognized utterance) the speech recognizer. */
    internal fun startLiveListening() {
        // Returns without listening once recognition has ended, so a restart that fires after
        // finish or cancel does nothing.
        val active = recognizer ?: return
        // Free-form model with partial results on, so onPartialResults updates the draft while the
        // user speaks.
        active.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
        )
    }

    /**
     * Cancelling the previous job first keeps at most one restart pending; the new one goes
     * through scheduleLiveListening with 250.
     */
    private fun restartLiveListening() {
        liveListeningJob?.cancel()
        liveListeningJob = lifecycleScope.launch { scheduleLiveListening(this@MainActivity, 250) }
    }

    /**
     * The transcript is read after the recognizer is destroyed, from the segments and partial
     * gathered so far.
     */
    private fun finishLiveRecognition() {
        val active = recognizer ?: return
        recognizer = null
        liveListeningJob?.cancel()
        stopDictationTicker()
        active.destroy()
        viewModel.finishLiveDictation(liveBaseDraft, liveTranscript())
    }

    /**
     * Listener shared by each recognizer this activity creates. It writes into the segment fields
     * and pushes each change to the view model with the current elapsed seconds.
     */
    private val recognitionListener = object : RecognitionListener {
        override fun onPartialResults(partialResults: Bundle?) {
            // Only the top hypothesis is used; a missing bundle or an empty list clears the
            // partial.
            recognitionPartial = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
            viewModel.updateLiveDictation(liveBaseDraft, liveTranscript(), dictationSeconds)
        }

        override fun onResults(results: Bundle?) {
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                ?.let { mergeRecognitionSegment(recognitionSegments, it) }
            recognitionPartial = ""
            viewModel.updateLiveDictation(liveBaseDraft, liveTranscript(), dictationSeconds)
            // The recognizer ends after each utterance; the dictation goes on until it is stopped.
            restartLiveListening()
        }

        override fun onError(error: Int) {
            // Errors that arrive after finish or cancel are ignored.
            if (recognizer == null) return
            // No match and speech timeout are treated as silence: listening restarts and the
            // dictation goes on.
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                restartLiveListening()
                return
            }
            // Any other error ends recognition, and the failure call keeps what was heard so far.
            recognizer?.destroy()
            recognizer = null
            stopDictationTicker()
            viewModel.failLiveDictation(liveBaseDraft, liveTranscript(), "La reconnaissance vocale s’est arrêtée (erreur $error).")
        }

        // Events this dictation does not use.
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    private fun startRealtimeDictation() {
        val snapshot = viewModel.dictationDraftSnapshot()
        // lateinit lets the callbacks below refer to the instance they belong to, so they can
        // compare it with realtimeDictation.
        lateinit var dictation: RealtimeDictation
        dictation = RealtimeDictation(
            this,
            viewModel.api,
            viewModel.state.value.dictationSettings,
            onTranscript = { text ->
                if (realtimeDictation === dictation) viewModel.updateProfessionalDictation(snapshot, text, dictationSeconds)
            },
            onStatus = { status -> viewModel.setDictationStatus(status) },
            onLevel = { level -> viewModel.setDictationStatus(viewModel.state.value.dictationStatus, level) },
            onCancelRequested = CancelAudioRecording(this),
        )
        // The fields are set before start completes, so the user can finish or cancel while the
        // dictation is still connecting.
        realtimeDictation = dictation
        dictationSnapshot = snapshot
        viewModel.setDictationRecording()
        startDictationTicker(viewModel::setDictationElapsed)
        lifecycleScope.launch {
            // A start failure is ignored once this dictation was finished or cancelled; otherwise
            // the dictation is undone and the error is shown.
            runCatching { dictation.start() }.onFailure { error ->
                if (realtimeDictation !== dictation) return@onFailure
                realtimeDictation = null
                stopDictationTicker()
                viewModel.cancelProfessionalDictation(snapshot)
                viewModel.failDictation(error.message ?: "La dictée n’a pas pu démarrer.")
            }
        }
    }

    private fun finishRealtimeDictation() {
        val dictation = realtimeDictation ?: return
        val snapshot = dictationSnapshot ?: return
        realtimeDictation = null
        stopDictationTicker()
        // Settings are read before the coroutine, so a change made while stop runs does not apply
        // to this dictation.
        val settings = viewModel.state.value.dictationSettings
        lifecycleScope.launch {
            val result = dictation.stop()
            val audio = result.audioFile
            // The kept WAV goes to the server's transcription when the live text failed.
            val fallback = if (result.requiresFallback && settings.fallbackEnabled && audio != null) {
                // Fallback needs all three conditions: the engine asks for it, the setting is on,
                // and a file was kept. A failed or blank server transcription falls back to the
                // live transcript.
                viewModel.setDictationTranscribing()
                runCatching { viewModel.api.transcribeAudio(audio, "audio/wav") }.getOrNull()
            } else {
                null
            }
            // The audio file is removed whether or not it was sent.
            audio?.delete()
            val text = fallback?.takeIf { it.isNotBlank() } ?: result.transcript
            viewModel.finishProfessionalDictation(
                snapshot,
                text,
                if (text.isBlank()) "Aucune parole reconnue." else "Dictée insérée dans la zone d’écriture.",
            )
        }
    }

    // Voice

    private fun liveSession(): ConsoleSession? {
        val state = viewModel.state.value
        // Same choice as for recorded notes: the composer target first, then the selected session.
        // With neither, a toast is shown and the caller starts nothing.
        val session = state.composerTargetSession ?: state.selectedSession
        if (session == null) toast("Ouvre une session avant de lancer le mode Live.")
        return session
    }

    /**
     * In duo, user transcripts drive the turn logic and assistant deltas fill chatGptAnswer; in
     * single they are ignored. The peer playback callbacks pause and resume Gemini's audio; with
     * no Gemini engine, the pause reports false and the resume does nothing.
     */
    private fun realtimeEngine(session: ConsoleSession, voiceMode: String): RealtimeVoiceConversation {
        val duo = voiceMode == "duo"
        // lateinit lets onStopped compare the field with this exact engine.
        lateinit var engine: RealtimeVoiceConversation
        engine = RealtimeVoiceConversation(
            this,
            viewModel.api,
            VoiceCodexContext(session.id, session.model, session.effort, session.permissionMode, voiceMode),
            onStatus = RealtimeVoiceStatusCallback(viewModel),
            onUserTranscript = { text -> if (duo) onDuoUserTranscript(text) },
            onLocalCommand = RealtimeVoiceCommandHandler(this),
            onAssistantTranscript = { delta -> if (duo) chatGptAnswer.append(delta) },
            onLevel = {},
            onPausePeerPlayback = { geminiLiveConversation?.pauseForPeerBargeInProbe() == true },
            onResumePeerPlayback = { geminiLiveConversation?.resumeAfterPeerBargeInProbe() },
            onResponseDone = { if (duo) onDuoChatGptResponseDone() },
            onStopped = { message ->
                if (realtimeVoiceConversation === engine) {
                    realtimeVoiceConversation = null
                    handleLiveEngineExit(message ?: "ChatGPT Live s’est arrêté.")
                }
            },
        )
        return engine
    }

    /**
     * In duo, Gemini's playback deadlines and audio frames go to the ChatGPT engine, and each
     * finished turn transcript is added there as "Gemini" context. In single mode these callbacks
     * do nothing.
     */
    private fun geminiEngine(session: ConsoleSession, voiceMode: String): GeminiLiveConversation {
        val duo = voiceMode == "duo"
        lateinit var engine: GeminiLiveConversation
        engine = GeminiLiveConversation(
            this,
            viewModel.api,
            session.id,
            voiceMode = voiceMode,
            // In duo the microphone belongs to ChatGPT; Gemini gets its turns as text.
            externalInput = duo,
            onStatus = GeminiLiveStatusCallback(viewModel),
            onUserTranscript = {},
            onLocalCommand = GeminiLiveVoiceCommandHandler(this),
            onAssistantTranscript = {},
            onLevel = {},
            onPlaybackDeadline = { deadline -> if (duo) realtimeVoiceConversation?.setPeerPlaybackDeadline(deadline) },
            onPlaybackFrame = { bytes, rms, deadline -> if (duo) realtimeVoiceConversation?.addPeerPlaybackFrame(bytes, rms, deadline) },
            onTurnComplete = { transcript -> if (duo) realtimeVoiceConversation?.addPeerContext("Gemini", transcript) },
            onStopped = { message ->
                if (geminiLiveConversation === engine) {
                    geminiLiveConversation = null
                    handleLiveEngineExit(message ?: "Gemini Live s’est arrêté.")
                }
            },
        )
        return engine
    }

    private fun stopLive() {
        // The new turn id makes pending and in-flight Gemini prompts stale.
        duoTurnId += 1
        pendingDuoTurn = null
        liveVoiceMode = ""
        // Each engine field is cleared before stop, so that engine's onStopped no longer sees
        // itself as current and does not call handleLiveEngineExit again.
        realtimeVoiceConversation?.let { engine ->
            realtimeVoiceConversation = null
            engine.stop()
        }
        geminiLiveConversation?.let { engine ->
            geminiLiveConversation = null
            engine.stop()
        }
        viewModel.setVoiceConversation(false)
    }

    /** Called for the current engine only, once it has failed or ended on its own. */
    internal fun handleLiveEngineExit(message: String) {
        // Clears the whole live state, including the other duo engine, before the message is
        // shown.
        stopLive()
        toast(message)
    }

    /** The view model may end the live voice itself (a closed session, a logout): the engines follow. */
    fun observeVoiceConversation(state: ConsoleUiState) {
        // When this runs, stopLive calls setVoiceConversation(false) once more.
        if (!state.voiceConversationActive && liveVoiceMode.isNotEmpty()) stopLive()
    }

    /**
     * Pressing while ChatGPT Live runs stops it. Pressing while another mode runs stops that mode
     * and then starts ChatGPT Live.
     */
    fun toggleVoiceConversation(chatgptApiKey: String?, geminiApiKey: String?, xaiApiKey: String?, accessCode: String?) {
        val wasRunning = liveVoiceMode == "openai"
        if (liveVoiceMode.isNotEmpty()) stopLive()
        if (wasRunning) return
        withPermission(Manifest.permission.RECORD_AUDIO) {
            // Without a session nothing starts, and liveVoiceMode stays empty.
            val session = liveSession() ?: return@withPermission
            liveVoiceMode = "openai"
            viewModel.setVoiceConversation(true, "Connexion à ChatGPT Live…", "openai")
            // The engine is given "single" as its voice mode, while the activity records "openai".
            val engine = realtimeEngine(session, "single")
            realtimeVoiceConversation = engine
            lifecycleScope.launch { runRealtimeVoiceEngine(engine) }
        }
    }

    fun toggleGeminiLive(apiKey: String?) {
        val wasRunning = liveVoiceMode == "gemini"
        if (liveVoiceMode.isNotEmpty()) stopLive()
        if (wasRunning) return
        withPermission(Manifest.permission.RECORD_AUDIO) {
            val session = liveSession() ?: return@withPermission
            liveVoiceMode = "gemini"
            viewModel.setVoiceConversation(true, "Connexion à Gemini Live…", "gemini")
            val engine = geminiEngine(session, "single")
            geminiLiveConversation = engine
            lifecycleScope.launch { runGeminiLiveEngine(engine) }
        }
    }

    /**
     * Pressing while duo runs stops it; pressing while any other mode runs switches to duo.
     */
    fun toggleDuoLive(chatgptApiKey: String?, geminiApiKey: String?, deepgramApiKey: String?, accessCode: String?) {
        val wasRunning = liveVoiceMode == "duo"
        if (liveVoiceMode.isNotEmpty()) stopLive()
        if (wasRunning) return
        withPermission(Manifest.permission.RECORD_AUDIO) {
            val session = liveSession() ?: return@withPermission
            liveVoiceMode = "duo"
            chatGptAnswer.setLength(0)
            viewModel.setVoiceConversation(true, "Connexion au mode Duo…", "duo")
            val gemini = geminiEngine(session, "duo")
            val realtime = realtimeEngine(session, "duo")
            // Both fields are set before either engine is launched, so each engine's callbacks can
            // reach the other from the start.
            geminiLiveConversation = gemini
            realtimeVoiceConversation = realtime
            lifecycleScope.launch { runGeminiLiveEngine(gemini) }
            lifecycleScope.launch { runRealtimeVoiceEngine(realtime) }
        }
    }

    // A duo turn: ChatGPT answers first unless only Gemini is addressed; Gemini then gets the
    // user's words with ChatGPT's answer.
    private fun onDuoUserTranscript(text: String) {
        // Starts a new turn: any earlier pending turn and any earlier answer text are dropped.
        duoTurnId += 1
        pendingDuoTurn = null
        chatGptAnswer.setLength(0)
        // A stop command never starts a turn; Gemini is interrupted only when the policy says so.
        if (VoiceCommandPolicy.isVoiceStopCommand(text)) {
            if (VoiceCommandPolicy.shouldInterruptGemini(text, duo = true)) geminiLiveConversation?.interruptCurrentResponse(spoken = true)
            return
        }
        val targets = VoiceCommandPolicy.targets(text)
        // Speech meant for ChatGPT alone gives Gemini nothing this turn.
        if (targets.chatGPT && !targets.gemini) return
        val turn = PendingDuoTurn(duoTurnId, text, includeChatGptAnswer = VoiceCommandPolicy.shouldCreateChatGPTResponse(text, duo = true))
        // When ChatGPT answers, the turn waits for onDuoChatGptResponseDone. Otherwise Gemini is
        // prompted at once with an empty answer.
        if (turn.includeChatGptAnswer) pendingDuoTurn = turn else sendDuoTurn(turn, "")
    }

    private fun onDuoChatGptResponseDone() {
        // Only a pending turn whose id is still current is sent; for example, turn 4 is dropped
        // once duoTurnId has reached 5.
        val turn = pendingDuoTurn?.takeIf { it.turnId == duoTurnId } ?: return
        pendingDuoTurn = null
        sendDuoTurn(turn, chatGptAnswer.toString())
    }

    private fun sendDuoTurn(turn: PendingDuoTurn, answer: String) {
        // The turn id goes along with the prompt, so the send can be checked against duoTurnId
        // when it runs.
        val prompt = DuoTurnPolicy.promptForGemini(turn.userText, answer)
        lifecycleScope.launch { sendToGeminiWhenReady(this@MainActivity, turn.turnId, prompt) }
    }

    fun toggleGeminiLiveMute() {
        // The engine's new mute state is copied into the view model; without an engine nothing
        // happens.
        geminiLiveConversation?.let { engine -> viewModel.setVoiceConversationMuted(engine.toggleMute()) }
    }

    fun toggleRealtimeVoiceMute() {
        realtimeVoiceConversation?.let { engine -> viewModel.setVoiceConversationMuted(engine.toggleMute()) }
    }

    fun interruptChatGPTResponse() {
        realtimeVoiceConversation?.interruptCurrentResponse()
    }

    fun interruptGeminiResponse() {
        geminiLiveConversation?.interruptCurrentResponse()
    }

    /** Nothing in the app speaks through TextToSpeech; a finished utterance resumes live listening. */
    fun onVoiceSpeechFinished() {
        // Only while live recognition is active.
        if (recognizer != null) restartLiveListening()
    }

    /**
     * Runs on the engines' threads. Returns whether the command was local: executed, or refused
     * with a message, so it never reaches the model.
     */
    fun handleAndroidLocalVoiceCommand(command: String): Boolean {
        // Reject shows its message through toast, which posts to the UI thread. Execute is posted
        // to the UI thread as well, where withPermission and startActivity run.
        when (val decision = AndroidLocalActionPolicy.parse(command)) {
            AndroidLocalActionDecision.NotLocalAction -> return false
            is AndroidLocalActionDecision.Reject -> toast(rejectionMessage(decision.reason))
            is AndroidLocalActionDecision.Execute -> runOnUiThread { runLocalAction(decision.action) }
        }
        return true
    }

    private fun runLocalAction(action: AndroidLocalAction) {
        when (action) {
            is AndroidLocalAction.LaunchApp -> {
                // Package candidates are tried in order, and the first that has a launch intent is
                // started. For example, with candidates a and b where only b is installed, b
                // starts.
                val launch = action.app.packageCandidates.firstNotNullOfOrNull(packageManager::getLaunchIntentForPackage)
                if (launch == null) toast("Cette application n’est pas installée.") else startActivity(launch)
            }
            is AndroidLocalAction.DialNumber -> startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", action.number, null)))
            AndroidLocalAction.OpenPhone -> startActivity(Intent(Intent.ACTION_DIAL))
            is AndroidLocalAction.CallDirectly -> withPermission(Manifest.permission.CALL_PHONE) {
                startActivity(Intent(Intent.ACTION_CALL, Uri.fromParts("tel", action.number, null)))
            }
        }
    }

    /**
     * An exhaustive when over the rejection enum, so each new reason needs a message here before
     * the code compiles.
     */
    private fun rejectionMessage(reason: AndroidLocalActionRejection): String = when (reason) {
        AndroidLocalActionRejection.MISSING_NUMBER -> "Aucun numéro n’a été compris."
        AndroidLocalActionRejection.INVALID_NUMBER_FORMAT -> "Ce numéro n’est pas valide."
        AndroidLocalActionRejection.NUMBER_TOO_SHORT -> "Ce numéro est trop court."
        AndroidLocalActionRejection.NUMBER_TOO_LONG -> "Ce numéro est trop long."
        AndroidLocalActionRejection.USSD_OR_MMI_CODE -> "Les codes USSD ne sont pas composés à la voix."
        AndroidLocalActionRejection.EMERGENCY_NUMBER -> "Les numéros d’urgence ne sont pas appelés à la voix."
    }
}
