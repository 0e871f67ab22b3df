/*
 * Fetches a session's pending questions and parses them, returning an empty list when the request
 * or parsing throws.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.PendingQuestion

internal suspend fun ConsoleViewModel.loadQuestions(sessionId: String): List<PendingQuestion> =
    runCatching {
        val json = api.questions(sessionId)
        parse {
            ConsoleJson.questions(
                json,
            )
        }
    }.getOrDefault(emptyList())
