package com.melvifen.codexnative.ui

import com.melvifen.codexnative.data.AgentActivity
import com.melvifen.codexnative.data.ChatMessage

/**
 * A unified timeline entry of a chat session:
 * - [Agent]:   an [AgentActivity] snapshot.
 * - [Message]: a [ChatMessage].
 */
sealed interface FeedItem {
    val key: String
    val time: String

    data class Agent(val value: AgentActivity) : FeedItem {
        /**
         * Prefixes keep agent and message keys distinct even when ids coincide.
         */
        override val key: String = "agent:${value.id}"
        /**
         * Prefers startedAt, then lastActivityAt, then an empty string.
         */
        override val time: String = value.startedAt ?: value.lastActivityAt ?: ""
    }

    data class Message(val value: ChatMessage) : FeedItem {
        override val key: String = "message:${value.id}"
        override val time: String = value.createdAt
    }
}
