/*
 * Checks ConsoleUiState.visibleSessionJob, which picks the single job shown for the selected
 * session. It is the newest job that is either running or recoverable and not yet retried. Jobs of
 * other sessions never qualify.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VisibleSessionJobTest {
    /**
     * Gives fixed values to every other Job field, so only state, session, recovery and timestamps
     * vary.
     */
    private fun job(
        id: String,
        state: String,
        sessionId: String = "s1",
        recoverable: Boolean = false,
        retryOf: String? = null,
        startedAt: String? = null,
        finishedAt: String? = null,
    ) = Job(id, "codex", "codex", state, sessionId, "", "", null, emptyList(), emptyList(), recoverable, retryOf, startedAt, finishedAt)

    @Test
    fun latestActiveOrUnretriedRecoverableJobOfTheSelectedSession() {
        val jobs = listOf(
            job("other", "running", sessionId = "s2", startedAt = "2024-01-03T00:00:00Z"),
            job("done", "completed", startedAt = "2024-01-02T00:00:00Z"),
            job("old", "running", startedAt = "2024-01-01T08:00:00Z"),
            job("failed", "failed", recoverable = true, finishedAt = "2024-01-01T12:00:00Z"),
        )
        // "failed" finished at 12:00, later than "old" started at 08:00. "done" is completed and
        // "other" belongs to s2, so "failed" is chosen.
        assertEquals("failed", ConsoleUiState(selectedSessionId = "s1", jobs = jobs).visibleSessionJob?.id)

        // Once retried, the recoverable job is hidden even though the retry has finished.
        val retried = jobs + job("retry", "completed", retryOf = "failed", startedAt = "2024-01-01T13:00:00Z")
        // The completed retry is not shown itself, and it hides "failed", which leaves the running
        // "old" job.
        assertEquals("old", ConsoleUiState(selectedSessionId = "s1", jobs = retried).visibleSessionJob?.id)

        // A session with no jobs gives null.
        assertNull(ConsoleUiState(selectedSessionId = "s3", jobs = jobs).visibleSessionJob)
    }
}
