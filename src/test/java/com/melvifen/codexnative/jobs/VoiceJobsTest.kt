package com.melvifen.codexnative.jobs

import android.Manifest
import android.media.AudioManager
import android.os.Looper
import java.util.concurrent.atomic.AtomicLong
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast

/** Jobs 28–31: ChatGPT voice, Gemini Live, duo and phone actions by voice, against the voice stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-port")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class VoiceJobsTest {
    @get:Rule val app = AppDriver()
    private val played = AtomicLong()
    private val playing = ShadowAudioTrack.OnAudioDataWrittenListener { _, bytes, _ -> played.addAndGet(bytes.size.toLong()) }
    private val statuses = mutableListOf<String>()

    @Before fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioTrack.addAudioDataListener(playing)
    }

    @After fun tearDown() {
        noting?.cancel()
        System.clearProperty("standin.voiceSessionMs")
        ShadowAudioTrack.removeAudioDataListener(playing)
        ShadowAudioRecord.clearSource()
    }

    private var noting: Job? = null

    /** Notes every voice status the screen is given (collected in place, so none is skipped). */
    private fun noteStatuses() {
        noting = CoroutineScope(Dispatchers.Unconfined).launch {
            app.viewModel.state.collect { s -> s.voiceConversationStatus.takeIf { it.isNotBlank() && it != statuses.lastOrNull() }?.let(statuses::add) }
        }
    }

    /** Scrolls the row holding [label] sideways until it shows, as a swipe would, and taps it. */
    private fun revealAndTap(label: String) {
        for (dx in listOf(0f, 2_000f, -4_000f)) {
            if (dx != 0f) {
                val node = semanticsNodes(app).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { label in it.text } }
                generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                    .config[SemanticsActions.ScrollBy].action?.invoke(dx, 0f)
                app.pump(100)
            }
            if (app.controls().any { c -> c.clickable && c.texts.any { label in it } }) return app.tap(label)
        }
        app.tap(label)
    }

    /** Job 28: a spoken request of 2.4 s runs a Codex tool and the answer is spoken; mute, interrupt and stop. */
    @Test
    fun chatGptVoiceAnswersAndRunsACodexTool() {
        feedMicrophone(speechMs = 2_400)
        app.login()
        noteStatuses()
        app.tap("Voix ChatGPT")
        assertTrue(app.viewModel.state.value.voiceConversationActive)
        app.waitFor(15_000) { "État Codex reçu — réponse vocale…" in statuses && app.viewModel.state.value.voiceConversationStatus == "ChatGPT est disponible — parle ou interromps-moi." }
        assertTrue(statuses.toString(), "Lecture de l’état Codex…" in statuses)
        app.waitFor { played.get() > 24_000 }
        app.tap("Couper le micro")
        app.waitFor { app.viewModel.state.value.voiceConversationMuted && app.shows("Réactiver le micro") }
        revealAndTap("Interrompre ChatGPT")
        revealAndTap("Voix ChatGPT")
        app.waitFor { !app.viewModel.state.value.voiceConversationActive && !app.shows("Couper le micro") }
        assertNull(app.activity.realtimeVoiceConversation)

        // Stopped while connecting: first while its secret is fetched, then once its socket is asked for.
        fun toggle() = app.activity.toggleVoiceConversation(null, null, null, null)
        toggle(); toggle()
        toggle(); Thread.sleep(1_000); shadowOf(Looper.getMainLooper()).idle(); toggle()
        app.pump(2_000)
        assertEquals(AudioManager.MODE_NORMAL, app.activity.getSystemService(AudioManager::class.java)!!.mode)

        // The service ends the session at its time limit by closing the socket normally.
        System.setProperty("standin.voiceSessionMs", "4000")
        toggle()
        app.waitFor(15_000) { ShadowToast.getTextOfLatestToast()?.toString() == "Connexion vocale interrompue. Relance le mode Live." }
        assertFalse(app.viewModel.state.value.voiceConversationActive)
        assertEquals(AudioManager.MODE_NORMAL, app.activity.getSystemService(AudioManager::class.java)!!.mode)
    }

    /**
     * Job 29: Gemini Live connects and completes its setup, then stops: GeminiAudioPolicy.captureRates
     * is left empty, so no microphone rate can be opened and the user is told so.
     */
    @Test
    fun geminiLiveStopsAfterSetupForWantOfACaptureRate() {
        feedMicrophone(speechMs = 1_000)
        app.login()
        noteStatuses()
        app.tap("Gemini Live")
        app.waitFor(15_000) { statuses.isNotEmpty() && !app.viewModel.state.value.voiceConversationActive }
        app.waitFor { ShadowToast.getTextOfLatestToast()?.toString() == "Microphone Android indisponible aux fréquences compatibles Gemini." }
        assertEquals("Microphone Android indisponible aux fréquences compatibles Gemini.", statuses.last())
        assertNull(app.activity.geminiLiveConversation)
        assertEquals("", app.activity.liveVoiceMode)
    }

    /**
     * Job 30: in duo ChatGPT hears the user and answers; the turn meant for Gemini is dropped at once,
     * since DuoTurnPolicy.retryBelongsToCurrentTurn asks for an empty voice mode while duo runs.
     */
    @Test
    fun duoLetsChatGptAnswerAndGivesGeminiNoTurn() {
        feedMicrophone(speechMs = 1_000)
        app.login()
        noteStatuses()
        app.tap("Duo")
        app.waitFor(15_000) { app.viewModel.state.value.voiceConversationStatus == "ChatGPT est disponible — parle ou interromps-moi." }
        app.waitFor { played.get() > 0 }
        val settled = System.currentTimeMillis() + 3_000
        app.waitFor(15_000) { System.currentTimeMillis() > settled }
        assertTrue(app.viewModel.state.value.voiceConversationActive)
        assertNotNull(app.activity.geminiLiveConversation)
        assertFalse(statuses.toString(), statuses.any { it.startsWith("Gemini répond") || it.startsWith("Gemini Live — parle quand") })
        assertFalse(ShadowToast.getTextOfLatestToast()?.toString().orEmpty().startsWith("Gemini n’est pas encore prêt"))
        app.tap("Duo")
        app.waitFor { !app.viewModel.state.value.voiceConversationActive }
        assertNull(app.activity.geminiLiveConversation)
    }

    /**
     * Job 31: AndroidLocalActionPolicy's normalising Regex("") literals are left empty, so no spoken
     * command is a phone action: each goes on to the model, nothing is opened or dialled.
     */
    @Test
    fun phoneCommandsGoOnToTheModel() {
        app.login()
        listOf("ouvre WhatsApp", "appelle le 06 12 34 56 78", "compose le numéro 0612345678", "appelle le 112").forEach { command ->
            assertFalse(command, app.activity.handleAndroidLocalVoiceCommand(command))
        }
        app.pump(200)
        assertNull(shadowOf(app.activity).nextStartedActivity)
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}

/**
 * The microphone: PCM16 mono at the recorder's rate, read in real time; a voiced tone for [speechMs],
 * then silence so that speech detection closes the utterance.
 */
internal fun feedMicrophone(speechMs: Int) {
    val sources = java.util.Collections.synchronizedMap(java.util.WeakHashMap<android.media.AudioRecord, ShadowAudioRecord.AudioRecordSource>())
    ShadowAudioRecord.setSourceProvider { record -> sources.getOrPut(record) { microphone(record.sampleRate, speechMs) } }
}

private fun microphone(rate: Int, speechMs: Int) = object : ShadowAudioRecord.AudioRecordSource {
    private val speechSamples = rate.toLong() * speechMs / 1000
    private var position = 0L

    override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        if (!isBlocking) return 0
        val samples = size / 2
        Thread.sleep(samples * 1000L / rate)
        for (i in 0 until samples) {
            val n = position + i
            val value = if (n < speechSamples) (9_000 * sin(2 * PI * 220 * n / rate)).toInt() else 0
            data[offset + 2 * i] = value.toByte()
            data[offset + 2 * i + 1] = (value shr 8).toByte()
        }
        position += samples
        return samples * 2
    }
}
