package com.melvifen.codexnative.jobs

import com.melvifen.codexnative.data.ConnectionState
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
class ConnectionJobsTest {
    @get:Rule val app = AppDriver()

    /** Job 1: an empty or wrong code is refused with a message; the right one opens the console. */
    @Test
    fun loginRefusesEmptyAndWrongCodesThenConnects() {
        app.start()
        app.waitFor { app.shows("Code d'accès") }
        app.tap("Se connecter")
        app.waitFor { app.shows("Saisis le code d’accès.") }
        app.login("mauvais-code")
        app.waitFor { app.shows("Code invalide ou expiré") }
        app.login()
        app.waitFor { app.shows("Connexion réussie.") && app.shows("● En direct") && app.viewModel.state.value.selectedSession != null }
    }

    /** Job 2: live stream, metrics and billing; a server-side event reaches the screen; resume refreshes. */
    @Test
    fun staysConnectedThroughTheEventStream() {
        app.login()
        app.waitFor { app.shows("● En direct") && app.viewModel.state.value.connection == ConnectionState.LIVE }
        app.waitFor { app.viewModel.state.value.metrics.health.title == "Stand-in" && app.viewModel.state.value.openAIBilling.configured }
        val id = app.viewModel.state.value.selectedSessionId!!
        app.state.post(id, "Question venue d'ailleurs", "c-ext-1", emptyList(), emptyMap())
        app.waitFor(15_000) { app.shows("Question venue d'ailleurs") }
        app.waitFor(15_000) { app.viewModel.state.value.messages.count { it.text.contains("Question venue d'ailleurs") } == 2 }
        // Back in the foreground after a pause, the console reconnects.
        app.controller!!.pause().stop()
        synchronized(app.state) { app.state.sessions.getValue(id).title = "Titre changé ailleurs" }
        app.controller!!.start().resume()
        app.waitFor { app.shows("Titre changé ailleurs") && app.shows("● En direct") }
    }

    /** Job 3: logging out returns to the login form, and the session cookie is gone after a restart. */
    @Test
    fun logoutReturnsToLogin() {
        app.login()
        app.tap("Menu")
        app.tap("VPS")
        app.tap("Se déconnecter")
        app.waitFor { app.shows("Code d'accès") }
        app.restart()
        app.waitFor { app.shows("Code d'accès") }
        assertTrue(!app.viewModel.state.value.authenticated)
        assertEquals(0, app.viewModel.state.value.sessions.size)
    }
}
