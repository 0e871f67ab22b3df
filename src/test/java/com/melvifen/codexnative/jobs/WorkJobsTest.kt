/*
 * Drives a session's work controls end to end under Robolectric: stopping and resuming jobs,
 * scheduled resumes, sub-agent steering, questions and approvals, Agent X launches and the In-Flow
 * board. Each test logs in, sends a message through the composer and waits, up to 15 s where the
 * server must run a job, for controls to appear. Server-side outcomes are read through `server`,
 * which holds the `app.state` monitor, and the latest job is taken as the last value of
 * `app.state.jobs`.
 */
package com.melvifen.codexnative.jobs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-port")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class WorkJobsTest {
    @get:Rule val app = AppDriver()

    private val selected get() = app.viewModel.state.value.selectedSessionId!!
    /**
     * Runs the block while holding the same `app.state` monitor that every test takes around its
     * server reads and writes.
     */
    private fun <T> server(block: () -> T): T = synchronized(app.state) { block() }
    /**
     * This request repeats "ensuite " 80 times. It is the message used by the tests that need a
     * job still running when its controls are checked.
     */
    private val longRequest = "Passe en revue chaque fichier du projet et note ce qui mérite une correction " + "ensuite ".repeat(80)

    /**
     * Types into the field labelled "Message" and taps "Envoyer"; it assumes the session screen is
     * showing.
     */
    private fun send(text: String) {
        app.type("Message", text)
        app.tap("Envoyer")
    }

    /** Job 13: stop a job, resume it, schedule an automatic resume and cancel it. */
    @Test
    fun stopResumeAndScheduleJobs() {
        app.login()
        send(longRequest)
        // Scrolls to the end on every poll, so the newest controls at the bottom of the
        // conversation are in view when checked.
        app.waitFor(15_000) { app.scrollToEnd(); app.shows("Arrêter le travail") }
        app.tap("Arrêter le travail")
        app.waitFor { app.scrollToEnd(); server { app.state.jobs.values.last().state } == "cancelled" && app.shows("Reprendre le travail") }
        val stopped = server { app.state.jobs.values.last().id }
        app.tap("Reprendre le travail")
        // Resuming starts a new job whose `retryOf` is the stopped job's id; the stopped job
        // itself stays cancelled.
        app.waitFor { server { app.state.jobs.values.any { it.retryOf == stopped } } }
        app.waitFor { app.scrollToEnd(); app.shows("Reprise auto dans 30 s") }
        app.tap("Reprise auto dans 30 s")
        // Scheduling an automatic resume records exactly one wake on the server.
        app.waitFor { app.scrollToEnd(); app.shows("Annuler la reprise") && server { app.state.wakes.size } == 1 }
        app.tap("Annuler la reprise")
        // Cancelling marks that single wake `cancelled`, and the same word shows on screen.
        app.waitFor { server { app.state.wakes.single().state } == "cancelled" && app.shows("cancelled") }
    }

    /** Job 14: a running sub-agent is steered, then stopped. */
    @Test
    fun steerAndStopSubAgent() {
        app.login()
        send(longRequest)
        app.waitFor(15_000) { app.scrollToEnd(); app.shows("Orienter l'agent") }
        app.type("Consigne pour l'agent", "Commence par les tests")
        app.tap("Orienter l'agent")
        // A steering note reaches the sub-agent as a comment prefixed with "Consigne : ".
        app.waitFor { server { app.state.agents.single().comments } == listOf("Consigne : Commence par les tests") }
        app.tap("Arrêter l'agent")
        app.waitFor { server { app.state.agents.single().state } == "cancelled" && !app.shows("Arrêter l'agent") }
    }

    /** Job 15: a question is answered with one of its options; an approval is declined. */
    @Test
    fun answerQuestionAndApproval() {
        app.login()
        send("Que faire des anciennes sauvegardes ?")
        app.waitFor(15_000) { app.scrollToEnd(); app.shows("Question de Codex") }
        app.tap("Résumer")
        app.tap("Envoyer la réponse")
        // The chosen option is quoted in the job's reply, and the question card leaves the screen.
        app.waitFor(15_000) { server { app.state.jobs.values.last().reply }.contains("Réponse reçue : « Résumer »") && !app.shows("Question de Codex") }
        // The first job must complete before the second message, so that `jobs.values.last()` then
        // refers to the new job.
        app.waitFor(15_000) { server { app.state.jobs.values.last().state } == "completed" }
        // Unlike the previous message, this one leads to an approval request rather than a
        // question.
        send("!supprime le dossier temporaire")
        app.waitFor(15_000) { app.scrollToEnd(); app.shows("Autorisation demandée") }
        app.tap("Refuser")
        // Declining puts "Action refusée" in the reply and marks the approval record answered.
        app.waitFor(15_000) { server { app.state.jobs.values.last().reply }.contains("Action refusée") && server { app.state.questions.last().state } == "answered" }
    }

    /** Job 16: Agent X is launched through the workspace proposal in a chosen folder and a new one. */
    @Test
    fun launchAgentXInChosenFolders() {
        app.login()
        // The destination menu is a pop-up, which spins the main looper under Robolectric: the choice is made directly.
        app.viewModel.setComposerTarget("agent-x")
        app.waitFor { app.shows("Destination : Agent X") }
        send("Prépare un plan de migration")
        app.waitFor { app.shows("Dossiers de travail d'Agent X") }
        // Picks the existing `notes` folder, then the Projets parent, where a new folder is named.
        app.tap("Projets · notes")
        app.tap("Projets")
        app.type("Nom du nouveau dossier", "migration")
        app.tap("Lancer Agent X")
        app.waitFor(15_000) { app.shows("2 travail(s) lancé(s)") }
        // Sorted so the check does not depend on the order in which workers were created.
        val workers = server { app.state.sessions.values.filter { it.orchestratedBy == "agent-x" }.map { it.workspace }.sorted() }
        assertEquals(listOf("local:migration", "local:notes"), workers)
        // The new folder becomes a workspace rooted under `/srv/projets`.
        assertTrue(server { app.state.workspaces.any { it.root == "/srv/projets/migration" } })
    }

    /** Job 17: the In-Flow board lists the server's conversations; one is attached and opened; the board closes. */
    @Test
    fun inFlowBoard() {
        app.login()
        app.tap("Menu")
        app.tap("VPS")
        app.tap("Tableau In-Flow")
        app.waitFor { app.shows("inflow.example") && app.shows("/home/dev/outil-cli") }
        app.tap("Actualiser le tableau")
        // Taps the resume control inside the row for that path only.
        app.tapIn("/home/dev/outil-cli", "Reprendre cette conversation")
        app.waitFor { app.shows("Conversation du serveur reprise") && app.viewModel.state.value.selectedSession?.title == "outil-cli" }
        // Resuming marks the remote conversation `rc-101` as attached on the server.
        assertTrue(server { app.state.remotes.first { it.sessionId == "rc-101" }.attached })
        app.tap("Conversations du serveur")
        app.waitFor { app.shows("Ouvrir la session") }
        app.tap("Fermer le tableau")
        app.waitFor { !app.shows("Tableau In-Flow") && !app.shows("Ouvrir la session") }
    }
}
