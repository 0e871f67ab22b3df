/*
 * Runs the session jobs end to end under Robolectric. Each test logs in through the `AppDriver`
 * rule and works the screen by its visible French labels. It then waits on two things: the view
 * model's `state` flow and the server-side records in `app.state`. Tests that need a known
 * starting point seed `app.state` before login. Every read or write of `app.state` holds its
 * monitor, so it cannot interleave with the server's own work on it.
 */
package com.melvifen.codexnative.jobs

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * Pins SDK 35 and a fixed portrait phone size so label lookups see the same layout on every run.
 * The paused looper mode means queued main-thread work runs only when the looper is advanced.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-port")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class SessionJobsTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own driver, app and
     * server state.
     */
    @get:Rule val app = AppDriver()

    /**
     * Finds a session by exact title, taking the first one when titles repeat; `first` throws if
     * none matches.
     */
    private fun serverSession(title: String) = synchronized(app.state) { app.state.sessions.values.first { it.title == title } }

    /** Job 4: choosing another workspace opens one of its sessions. */
    @Test
    fun chooseWorkspace() {
        app.login()
        app.tap("Menu")
        app.tap("Nouvelle")
        app.tap("notes")
        // The workspace counts as opened only when the id is `local:notes` and one of its
        // sessions, "Idées en vrac", is on screen.
        app.waitFor { app.viewModel.state.value.selectedWorkspaceId == "local:notes" && app.shows("Idées en vrac") }
    }

    /** Job 5: a session opened from the drawer shows its conversation; an archived one is restored. */
    @Test
    fun openSessionsFromTheDrawer() {
        app.login()
        app.tap("Menu")
        app.tap("Préparer la démo")
        app.waitFor { app.shows("Liste les étapes pour montrer la console sur le téléphone.") }
        app.tap("Menu")
        app.tap("Afficher les archivées")
        app.tap("Ancienne recherche")
        // Opening an archived session both shows its conversation and reports it reopened; the
        // next assertion checks that the server cleared `archived`.
        app.waitFor { app.shows("Retrouve la référence du lot de mars.") && app.shows("Session rouverte") }
        assertFalse(serverSession("Ancienne recherche").archived)
    }

    /** Job 6: the workspace history is filtered (active / archived / all) and paged. */
    @Test
    fun browseFilterAndPageTheHistory() {
        // 101 sessions, plus the workspace's own, are more than one history page, so paging and
        // the cursor come into play.
        synchronized(app.state) { repeat(101) { app.state.createSession(JSONObject().put("workspace", "local:notes").put("title", "Lot $it")) } }
        app.login()
        app.tap("Menu")
        app.tap("Nouvelle")
        app.tap("notes")
        // The first page stops at 100 sessions even though more active ones exist.
        app.waitFor { app.viewModel.state.value.sessionHistory.size == 100 && app.shows("Lot ") }
        // A tap on the workspace already chosen clears its history, which loads again.
        app.tap("notes")
        app.waitFor { app.viewModel.state.value.sessionHistory.size == 100 && app.shows("Lot ") }
        assertFalse(app.shows("archivée"))
        app.tap("Archivées")
        // The archived filter holds only "Ancienne recherche", the one archived session in this
        // workspace.
        app.waitFor { app.shows("Ancienne recherche") && app.shows("archivée") && app.viewModel.state.value.sessionHistory.size == 1 }
        app.tap("Toutes")
        // A non-null cursor means more pages remain.
        app.waitFor { app.viewModel.state.value.sessionHistory.size == 100 && app.viewModel.state.value.sessionHistoryCursor != null }
        // Called directly to fetch the next page with the cursor. The expected total of 103 is the
        // 101 created plus the workspace's two existing sessions, after which no cursor is left.
        app.viewModel.loadWorkspaceSessionHistory()
        app.waitFor { app.viewModel.state.value.sessionHistory.size == 103 && app.viewModel.state.value.sessionHistoryCursor == null }
    }

    /** Job 7: a session is created with its title, engine, model, effort, permission mode and first message. */
    @Test
    fun createSession() {
        app.login()
        app.tap("Menu")
        app.tap("Nouvelle")
        app.type("Titre", "Plan de test")
        app.tap("GPT-5 Codex mini")
        app.tap("low")
        app.type("Mode de permission", "read-only")
        app.type("Premier message", "Décris le module de paiement")
        app.tap("Créer la session")
        app.waitFor { app.shows("Session lancée") && app.viewModel.state.value.selectedSession?.title == "Plan de test" }
        val s = serverSession("Plan de test")
        // The chip labelled "GPT-5 Codex mini" is stored on the server as model id
        // `gpt-5-codex-mini` under provider `codex`.
        assertEquals(listOf("codex", "gpt-5-codex-mini", "low", "read-only"), listOf(s.provider, s.model, s.effort, s.permissionMode))
        app.waitFor { app.shows("Décris le module de paiement") }
    }

    /** Job 11: the open session is archived from the drawer; on the Agent X board a card is dismissed and finished work archived. */
    @Test
    fun archiveSessionAndAgentXWork() {
        synchronized(app.state) {
            // Seeds three Agent X jobs before login, each with a conversation id of the form
            // `c-<title>`.
            listOf("Premier chantier", "Second chantier", "Dernier chantier").forEach { app.state.post("agent-x", it, "c-$it", emptyList(), emptyMap()) }
        }
        // Login happens only after all three jobs have completed, so the finished-work count below
        // is known.
        app.waitFor(15_000) { synchronized(app.state) { app.state.jobs.values.all { it.state == "completed" } } }
        app.login()
        // After login the last posted session is the one selected.
        assertEquals("Dernier chantier", app.viewModel.state.value.selectedSession?.title)
        app.tap("Menu")
        // Taps the "Archiver" control inside the drawer row of that session, not some other row's
        // button.
        app.tapIn("Dernier chantier", "Archiver")
        app.waitFor { serverSession("Dernier chantier").archived }
        app.tap("Agent X")
        // The archived session has left the board, the other workers remain, and the selected
        // session is the Agent X one.
        app.waitFor { app.shows("Ouvriers") && app.shows("Premier chantier") && !app.shows("Dernier chantier") && app.viewModel.state.value.selectedSession?.systemRole == "agent-x" }
        app.tapIn("Premier chantier", "Retirer la carte")
        app.waitFor { serverSession("Premier chantier").archived && !app.shows("Premier chantier") }
        // Once one card is dismissed and one session is archived, only "Second chantier" is left
        // as finished work, hence the count of 1.
        app.waitFor { app.shows("Archiver les travaux terminés (1)") }
        app.tap("Archiver les travaux terminés (1)")
        app.waitFor { serverSession("Second chantier").archived && app.shows("1 travail(s) retiré(s)") && !app.shows("Second chantier") }
    }

    /** Job 12: renaming the open session. */
    @Test
    fun renameSession() {
        app.login()
        app.tap("Renommer")
        app.type("Nouveau titre", "Tableau revu")
        app.tap("Enregistrer le titre")
        app.waitFor { app.shows("Titre du travail mis à jour.") && app.shows("Tableau revu") }
        // Renaming keeps the session unarchived on the server.
        assertFalse(serverSession("Tableau revu").archived)
    }
}
