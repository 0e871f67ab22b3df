/*
 * Checks that ArchiveSessionTask refuses four kinds of session: protected ones, ones with a system
 * role, busy ones and ones that cannot be dismissed. Each refusal must leave a specific notice, no
 * error, the same selected session, the stored per-workspace selection and no deliberately empty
 * workspace. One view model is reused, and its state is reset before each case.
 */
package com.melvifen.codexnative

import android.app.Application
import com.melvifen.codexnative.data.ConsoleApi
import com.melvifen.codexnative.data.ConsoleSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArchiveSessionTaskTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    // No server listens here: an API call would end in an error in the state.
    private val viewModel = ConsoleViewModel(app, ConsoleApi(app, "http://localhost:9", "http://localhost:9", "archive"), "archive", false)

    @Test
    fun sessionsThatMayNotBeClosedAreRefusedWithANoticeAndKeptSelected() {
        // The systemRole case expects the notice to name "Agent X" although the session title is
        // "X", so that notice text does not come from the title.
        val refusals = listOf(
            ConsoleSession("s1", "Agent X", "w", protected = true) to "Agent X est une session système permanente.",
            ConsoleSession("s1", "X", "w", systemRole = "agent-x") to "Agent X est une session système permanente.",
            ConsoleSession("s1", "Busy", "w", canDismiss = false, busy = true) to
                "Cette session travaille encore. Arrête d’abord le travail, puis ferme-la.",
            ConsoleSession("s1", "Resumable", "w", canDismiss = false) to
                "Cette session possède une reprise disponible et ne peut pas être fermée.",
        )
        // Stores s1 as the remembered session of workspace w. commit() writes synchronously, so
        // the final assertion can see that the refusal left the value in place.
        viewModel.preferences.edit().putString("session:w", "s1").commit()
        for ((session, notice) in refusals) {
            // Resets the notice and error on each pass so that a notice left by the previous case
            // cannot satisfy this one.
            viewModel._state.value = viewModel._state.value.copy(
                selectedWorkspaceId = "w", selectedSessionId = "s1", sessions = listOf(session), notice = null, error = null,
            )

            // The task runs to completion before the assertions read the state.
            runBlocking { ArchiveSessionTask(session, viewModel).run() }

            val state = viewModel.state.value
            assertEquals(notice, state.notice)
            assertNull(state.error)
            assertEquals("s1", state.selectedSessionId)
            assertNull(viewModel.deliberatelyEmptyWorkspaceId)
            assertEquals("s1", viewModel.preferences.getString("session:w", null))
        }
    }
}
