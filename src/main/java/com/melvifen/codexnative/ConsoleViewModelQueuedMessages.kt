/*
 * Fetches a session's queue from the server for refreshConversationLocked. Any failure yields an
 * empty list, and only queued, sending or failed entries are kept.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.ConsoleJson
import com.melvifen.codexnative.data.QueuedMessage

internal suspend fun ConsoleViewModel.queuedMessages(sessionId: String): List<QueuedMessage> =
    runCatching {
        val json = api.messageQueue(sessionId)
        parse { ConsoleJson.messageQueue(json) }
    }
        .getOrDefault(emptyList())
        .filter { it.state in setOf("queued", "sending", "failed") }
