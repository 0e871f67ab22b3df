/*
 * Fetches a session's jobs and parses them; any exception from the request or parsing yields an
 * empty list.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.Job

internal suspend fun ConsoleViewModel.loadJobs(sessionId: String): List<Job> =
    runCatching {
        val json = api.jobs(sessionId)
        parse {
            ConsoleJson.jobs(
                json,
            )
        }
    }.getOrDefault(emptyList())
