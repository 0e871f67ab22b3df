/*
 * Builds placeholder user messages for queued sends and merges them with fetched conversation
 * messages, dropping each placeholder once the fetched list carries its request id.
 */
package com.melvifen.codexnative

import com.melvifen.codexnative.data.ChatMessage
import com.melvifen.codexnative.data.QueuedMessage
import java.time.Instant

/**
 * The id prefix and clientRequestId let mergeConversationMessages recognise and replace this
 * placeholder later.
 */
internal fun optimisticMessage(item: QueuedMessage) = ChatMessage(
    id = "optimistic:${item.id}",
    role = "user",
    text = item.text,
    createdAt = Instant.ofEpochMilli(item.createdAtMillis).toString(),
    clientRequestId = item.id,
)

internal fun mergeConversationMessages(
    existing: List<ChatMessage>,
    latest: List<ChatMessage>,
): List<ChatMessage> {
    val authoritativeRequestIds = latest.mapNotNull { it.clientRequestId }.toSet()
    // Optimistic placeholders are dropped once the latest messages contain their request id.
    return (existing.filterNot {
        it.id.startsWith("optimistic:") &&
            !it.clientRequestId.isNullOrBlank() &&
            it.clientRequestId in authoritativeRequestIds
    } + latest)
        .associateBy { it.id }
        .values
        .sortedWith(compareBy(ChatMessage::createdAt, ChatMessage::id))
}
