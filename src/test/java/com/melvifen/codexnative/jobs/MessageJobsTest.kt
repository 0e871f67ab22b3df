package com.melvifen.codexnative.jobs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import standin.Message

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp-port")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class MessageJobsTest {
    @get:Rule val app = AppDriver()

    private fun serverTexts(sessionId: String) = synchronized(app.state) { app.state.messages[sessionId].orEmpty().map { it.text } }
    private val selected get() = app.viewModel.state.value.selectedSessionId!!

    private fun send(text: String) {
        app.type("Message", text)
        app.tap("Envoyer")
    }

    /** Job 8: markdown and code blocks rendered, the agent in the feed, older messages loaded at the top. */
    @Test
    fun readTheConversation() {
        val id = synchronized(app.state) {
            val s = app.state.createSession(JSONObject().put("title", "Longue histoire"))
            val list = app.state.messages.getOrPut(s.id) { mutableListOf() }
            repeat(112) { list += Message("m-$it", if (it % 2 == 0) "user" else "assistant", "Échange numéro $it", "2024-01-01T10:%02d:%02dZ".format(it / 60, it % 60), null, null) }
            list += Message("m-code", "assistant", "Voici **le script** :\n\n```bash\necho bonjour\n```", "2024-01-01T11:00:00Z", null, null)
            s.id
        }
        app.login()
        app.tap("Menu")
        app.tap("Longue histoire")
        app.waitFor { app.shows("Voici le script") && app.shows("Copier ce bloc") }
        // Each arrival at the top loads one older page, which goes in front of the first message shown.
        app.waitFor(30_000) { app.scrollToTop(); app.viewModel.state.value.messages.any { it.text == "Échange numéro 0" } && app.shows("Échange numéro 0") }
        // A sub-agent working on a new request appears in the feed.
        send("Rédige un résumé détaillé de toute la conversation depuis le début, point par point, avec chaque décision prise et chaque question restée ouverte")
        app.waitFor(15_000) { app.shows("Agent Agent Codex") }
        assertEquals(id, selected)
    }

    /** Job 9: a message goes to the open session; a reply to a waiting job steers it; with no session open, a new one starts. */
    @Test
    fun sendMessages() {
        app.login()
        send("Vérifie les journaux du serveur")
        app.waitFor(15_000) { app.shows("Ce stand-in n’exécute aucun agent") && app.viewModel.state.value.messageQueue.isEmpty() }
        assertTrue(serverTexts(selected).contains("Vérifie les journaux du serveur"))
        send("Faut-il garder la sauvegarde de la base de test ?")
        app.waitFor(15_000) { app.viewModel.state.value.activeSessionJob?.state == "waiting_input" }
        // (A short conversational reply would take the fast-reply effort, which goes through the queue instead.)
        send("La base de test reste en place encore une semaine")
        app.waitFor { app.shows("Consigne transmise immédiatement") }
        app.waitFor(15_000) { synchronized(app.state) { app.state.jobs.values.any { it.reply.contains("Consigne reçue en cours de route : « La base de test reste en place encore une semaine »") } } }
        app.waitFor(15_000) { app.viewModel.state.value.activeSessionJob == null && synchronized(app.state) { app.state.activeJob(selected) == null } }
        app.pump(1500)
        // No session open in a workspace: the message starts a new one there.
        app.tap("Menu")
        app.tap("Nouvelle")
        app.tap("notes")
        app.waitFor { app.viewModel.state.value.selectedWorkspaceId == "local:notes" && app.viewModel.state.value.selectedSession?.title == "Idées en vrac" }
        app.tap("Sessions")
        app.tapIn("Idées en vrac", "Archiver")
        app.tap("Fermer le menu")
        app.waitFor { app.viewModel.state.value.selectedSessionId == null && app.shows("Destination : nouvelle session") }
        send("Range les fichiers du dossier notes par date")
        app.waitFor(15_000) { synchronized(app.state) { app.state.sessions.values.any { it.workspace == "local:notes" && it.title.startsWith("Range les fichiers") } } }
    }

    /** Job 10: a message the server refused is retried; one waiting in the server queue is removed. */
    @Test
    fun retryAndRemoveQueuedMessages() {
        app.login()
        val id = selected
        val session = synchronized(app.state) { app.state.sessions.remove(id)!! }
        send("Premier envoi refusé")
        app.waitFor { app.scrollToEnd(); app.shows("En file · failed") && app.shows("Réessayer") }
        synchronized(app.state) { app.state.sessions[id] = session }
        app.tap("Réessayer")
        app.waitFor(15_000) { serverTexts(id).contains("Premier envoi refusé") }
        send("Une tâche longue qui occupe la session pendant un bon moment avant la suite " + "encore ".repeat(60))
        app.waitFor { synchronized(app.state) { app.state.activeJob(id) != null } }
        send("Message qui attendra")
        app.waitFor { app.scrollToEnd(); app.viewModel.state.value.messageQueue.any { it.remote && it.text == "Message qui attendra" } && app.shows("Message qui attendra") && app.shows("Retirer") }
        app.tapIn("Message qui attendra", "Retirer")
        app.waitFor { synchronized(app.state) { app.state.queue.none { it.message == "Message qui attendra" } } && !app.shows("Message qui attendra") }
    }

    /** Job 32: the draft and its selection come back after the activity and its view-model are rebuilt. */
    @Test
    fun draftSurvivesRestart() {
        app.login()
        app.type("Message", "Brouillon à garder")
        app.viewModel.setDraft("Brouillon à garder", 3, 9)
        app.pump(300)
        app.restart()
        app.waitFor { app.viewModel.state.value.authenticated && app.valueOf("Message") == "Brouillon à garder" }
        val state = app.viewModel.state.value
        assertEquals(3 to 9, state.draftSelectionStart to state.draftSelectionEnd)
    }

    /** Job 33: a notice and an error are each dismissed by their button. */
    @Test
    fun dismissNoticeAndError() {
        app.login()
        app.waitFor { app.shows("Connexion réussie.") }
        app.tap("OK")
        app.waitFor { !app.shows("Connexion réussie.") }
        val seeded = synchronized(app.state) { app.state.jobs.keys.toList() }
        app.type("Message", "Quelques mots pour créer un travail")
        app.tap("Envoyer")
        app.waitFor(15_000) { app.viewModel.state.value.jobs.any { it.state == "completed" && it.sessionId == selected && it.id !in seeded } && app.viewModel.state.value.messageQueue.isEmpty() }
        app.viewModel.cancelJob(app.viewModel.state.value.jobs.first { it.sessionId == selected && it.id !in seeded }.id)
        app.waitFor { app.shows("Ce travail est déjà terminé.") }
        app.tap("Fermer")
        app.waitFor { !app.shows("Ce travail est déjà terminé.") }
    }
}
