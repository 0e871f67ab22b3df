/*
 * Checks voice input in two ways. Recorded notes are captured, stopped or cancelled, and the draft
 * or the session's server messages are checked for the note's byte count. Live dictation goes
 * through a speech recognizer, and then through the long-pauses mode, with a system property that
 * makes the service end each voice session after a set time. setUp grants RECORD_AUDIO before each
 * test so recording starts without a permission prompt, and tearDown clears the audio source and
 * the property so neither carries into the next test.
 */
package com.melvifen.codexnative.jobs

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Jobs 26–27: dictation by recorded note, live recognition and long pauses. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-port")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class DictationJobsTest {
    @get:Rule val app = AppDriver()

    @Before fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After fun tearDown() {
        ShadowAudioRecord.clearSource()
        System.clearProperty("standin.voiceSessionMs")
    }

    /** The recorder writes no file under Robolectric: the note's bytes are put where the app records. */
    private fun recordNote(bytes: Int) {
        // The stop button appears only once recording has started, which is when recordingOutput
        // points at the file in use.
        app.waitFor { app.shows("Arrêter la dictée") }
        val output = app.activity.javaClass.getDeclaredField("recordingOutput").apply { isAccessible = true }.get(app.activity) as File
        // The prefix check makes sure the reflected field holds the app's recording file before
        // the test overwrites it.
        assertTrue(output.name.startsWith("codex-vocal-"))
        // Writing n bytes of value 1 makes the reported size exactly n, for example 1,500 for the
        // first note.
        output.writeBytes(ByteArray(bytes) { 1 })
    }

    /** Job 26: a recorded note is transcribed into the draft, sent straight to the session, or cancelled. */
    @Test
    fun recordedNoteIsTranscribedSentOrCancelled() {
        app.login()
        val session = app.viewModel.state.value.selectedSessionId!!
        app.tap("Dicter")
        recordNote(1_500)
        app.tap("Arrêter la dictée")
        // Plain dictation puts the transcription at the end of the draft; "Dicter" showing again
        // means recording has stopped.
        app.waitFor { app.viewModel.state.value.draft.endsWith("Note vocale reçue : 1500 octets (audio/mp4).") && app.shows("Dicter") }

        // "Message vocal" sends the note straight to the session, where the server stores it as a
        // message quoting its 2,200 bytes.
        app.tap("Message vocal")
        recordNote(2_200)
        app.tap("Arrêter la dictée")
        app.waitFor { app.shows("Vocal reçu par le VPS") }
        assertTrue(synchronized(app.state) { app.state.messages[session].orEmpty().any { it.text == "Note vocale reçue (2200 octets)." } })

        app.tap("Message vocal")
        recordNote(900)
        app.tap("Annuler l'enregistrement")
        app.waitFor { app.shows("Vocal annulé : rien n’a été envoyé.") }
        // A count of one shows that the 900-byte note cancelled above never reached the server.
        assertEquals(1, synchronized(app.state) { app.state.messages[session].orEmpty().count { it.text.startsWith("Note vocale reçue") } })
    }

    /** Job 27: the speech recognizer dictates into the draft; with long pauses RealtimeDictation does. */
    @Test
    fun liveAndLongPauseDictationFillTheDraft() {
        // A service registered with the RecognitionService interface makes a recognizer available
        // to SpeechRecognizer, so the app takes the live recognition path.
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addServiceIfNotPresent(recognizer)
            addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        app.login()
        app.type("Message", "Note :")
        app.tap("Dicter")
        app.waitFor { app.shows("Arrêter la dictée") }
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("penser au lot de mars")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        // The result is appended to the text typed before, with one space: "Note :" becomes "Note
        // : penser au lot de mars".
        app.waitFor { app.viewModel.state.value.draft == "Note : penser au lot de mars" }
        app.tap("Arrêter la dictée")
        app.waitFor { app.shows("Texte prêt dans la zone d’écriture") }

        app.tap("Effacer")
        feedMicrophone(speechMs = 1_200)
        app.tap("Longues pauses")
        // The service ends each session after 3 s by closing its socket normally: the dictation reconnects.
        System.setProperty("standin.voiceSessionMs", "3000")
        app.tap("Dicter")
        // The 15 s wait leaves time for at least one 3 s session to end and the dictation to
        // reconnect.
        app.waitFor(15_000) { app.viewModel.state.value.draft.endsWith("s de parole reçue") }
        app.waitFor { app.viewModel.state.value.dictationStatus == "Reconnecté — dictée en direct." }
        app.tap("Arrêter la dictée")
        app.waitFor { app.shows("Dictée insérée dans la zone d’écriture.") }
        // The whole draft must match, for example "1,2 s de parole reçue", which holds only
        // because Effacer emptied it before this dictation.
        assertTrue(app.viewModel.state.value.draft, Regex("\\d,\\d s de parole reçue").matches(app.viewModel.state.value.draft))
    }
}
