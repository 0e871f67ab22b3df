/*
 * Exercises the server tab against app.state: managing computers, opening remote control, metrics
 * and spend, updates, and dictation settings. Each test goes through openServerTab, which logs in,
 * opens the VPS tab and waits for the spend section, so later taps find the tab already laid out.
 * Tests set up a condition by changing app.state directly under its lock, act through the screen
 * or the view-model, and then wait until the screen and the server state agree.
 */
package com.melvifen.codexnative.jobs

import android.content.Intent
import com.melvifen.codexnative.MeshControlActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import standin.StoredFile

/** Jobs 21–25: computers, remote control, server metrics and spend, app update, dictation settings. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-port")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class ServerJobsTest {
    @get:Rule val app = AppDriver()

    private fun openServerTab() {
        app.login()
        app.tap("Menu")
        app.tap("VPS")
        app.waitFor { app.shows("Dépenses OpenAI") }
    }

    /** Job 21: the computers dialog lists, renames, reboots, sends a file, cancels the transfer, removes, and hides and shows a screen. */
    @Test
    fun computersAreManagedFromTheDialog() {
        openServerTab()
        app.tap("Postes")
        app.waitFor { app.shows("Poste atelier") && app.shows("Portable") }
        // The first Modifier button belongs to pc-atelier, as the server-side name check below
        // confirms.
        app.tap("Modifier")
        app.type("Nom", "Poste bureau")
        app.tap("Enregistrer")
        app.waitFor { app.shows("Poste bureau") }
        assertEquals("Poste bureau", synchronized(app.state) { app.state.computer("pc-atelier").name })

        // The reboot needs a second, confirming tap; the notice names the computer id.
        app.tap("Redémarrer")
        app.tap("Confirmer le redémarrage")
        app.waitFor { app.shows("Redémarrage demandé au poste pc-atelier.") }

        // A 4,096-byte file is put on the server so the send dialog can be opened for it by URL
        // and name, without going through a chat attachment.
        synchronized(app.state) { app.state.files["f-note"] = StoredFile("f-note", "note.txt", "text/plain", ByteArray(4096)) }
        app.viewModel.openComputers("https://console.example/api/v2/files/f-note/note.txt", "note.txt")
        app.waitFor { app.shows("Envoyer « note.txt »") }
        app.tap("Envoyer vers Portable")
        // "Envoyer quand même" confirms a warning shown before the transfer; without this tap no
        // transfer is created.
        app.tap("Envoyer quand même")
        app.waitFor { synchronized(app.state) { app.state.computer("pc-portable").transfers.isNotEmpty() } }
        // single makes the test fail if the send created more than one transfer.
        val transfer = synchronized(app.state) { app.state.computer("pc-portable").transfers.single() }
        assertEquals("note.txt", transfer.filename)
        app.viewModel.cancelComputerTransfer(transfer.id)
        // The transfer read above is the server's own object, so its state changes in place and is
        // read under the lock.
        app.waitFor { synchronized(app.state) { transfer.state == "cancelled" } }

        app.tap("Supprimer")
        // "Retirer du VPS seulement" removes the computer from the server list while the notice
        // says the local agent stays installed.
        app.tap("Retirer du VPS seulement")
        app.waitFor { app.shows("L’agent local n’a pas été désinstallé.") }
        assertTrue(synchronized(app.state) { app.state.computers.none { it.id == "pc-atelier" } })

        // A computer that isn't remote-managed shows its read-only screen, whose view turns off and on.
        app.waitFor { app.scrollToEnd(); app.shows("Écran lecture seule pc-accueil") && synchronized(app.state) { app.state.framesServed } > 0 }
        // Hiding the screen turns off screenEnabled on the server and swaps the button for
        // Observer; Observer turns it back on.
        app.tap("Masquer l'écran")
        app.waitFor { app.shows("Observer") && !app.shows("Écran lecture seule pc-accueil") }
        assertFalse(synchronized(app.state) { app.state.computer("pc-accueil").screenEnabled })
        app.tap("Observer")
        app.waitFor { app.scrollToEnd(); app.shows("Masquer l'écran") && app.shows("Écran lecture seule pc-accueil") }
        assertTrue(synchronized(app.state) { app.state.computer("pc-accueil").screenEnabled })
    }

    /** Job 22: "Contrôler" asks the server for a control session and opens MeshControlActivity on its URL. */
    @Test
    fun controlOpensTheRemoteControlScreen() {
        openServerTab()
        app.tap("Postes")
        app.waitFor { app.shows("Contrôler") }
        app.tap("Contrôler")
        var started: Intent? = null
        // The control session comes from a server request, so the activity start is awaited rather
        // than expected right after the tap.
        app.waitFor { shadowOf(app.activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(MeshControlActivity::class.java.name, started!!.component?.className)
        // The URL points at the selected computer and carries the session parameter the server
        // created.
        assertTrue(started!!.getStringExtra(MeshControlActivity.EXTRA_URL)!!.startsWith("https://control.example/mesh/pc-atelier?session="))
    }

    /** Job 23: the server tab shows the metrics and the spend; "Actualiser les dépenses" fetches it again. */
    @Test
    fun serverTabShowsMetricsAndRefreshesSpend() {
        openServerTab()
        app.waitFor { app.shows("Machine locale du stand-in.") && app.texts().any { it.startsWith("CPU ") && it.contains("RAM") } }
        app.waitFor { app.texts().any { it.startsWith("Mois ") && it.endsWith(" USD") } }
        // 512,000 replied characters must show as 5.12 USD for both the month and today after a
        // refresh, which proves the tap fetched the spend again.
        synchronized(app.state) { app.state.repliedChars = 512_000 }
        app.tap("Actualiser les dépenses")
        app.waitFor { app.shows("Mois 5.12 USD · aujourd'hui 5.12 USD") }
    }

    /** Job 24: an offered update shows a banner; installing downloads it and hands the APK to the installer. */
    @Test
    fun updateIsOfferedAndInstalled() {
        // The offered version is set before the check runs, so the banner and the APK name both
        // carry 70.
        synchronized(app.state) { app.state.updateVersion = 70 }
        openServerTab()
        app.tap("Vérifier les mises à jour")
        app.tap("Fermer le menu")
        app.waitFor { app.shows("Mise à jour stand-in 70 disponible") }
        app.tap("Installer la mise à jour")
        var started: Intent? = null
        app.waitFor { shadowOf(app.activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(Intent.ACTION_VIEW, started!!.action)
        assertEquals("application/vnd.android.package-archive", started!!.type)
        // The download is saved in the cache as codex-native-<version>.apk, and its content is the
        // body the server returned.
        val apk = java.io.File(app.activity.cacheDir, "codex-native-70.apk")
        assertEquals("stand-in update 70\n", apk.readText())
    }

    /** Job 25: the dictation settings are shown, edited and saved to the server. */
    @Test
    fun dictationSettingsAreSaved() {
        openServerTab()
        // The saved settings are shown first: the model's availability and the languages joined as
        // "fr, en".
        app.waitFor { app.shows("Dictée disponible · gpt-live-transcribe") && app.texts().contains("fr, en") }
        app.type("Langues", "fr, de")
        app.type("Silence (ms)", "2500")
        app.tap("Enregistrer la dictée")
        app.waitFor { app.shows("Réglages de dictée enregistrés.") }
        app.waitFor {
            // The typed "fr, de" is split and trimmed into a JSON array of two codes on the
            // server.
            synchronized(app.state) { app.state.dictationSettings.optJSONArray("languages")?.toString() == "[\"fr\",\"de\"]" }
        }
        assertEquals(2500, synchronized(app.state) { app.state.dictationSettings.getInt("silenceMs") })
        // No error is expected after saving, so a failed write cannot pass on the notice alone.
        assertFalse(app.viewModel.state.value.error != null)
    }
}

