/*
 * Holds one chat message: id, role, text and createdAt must be given, while the optional
 * references default to null, attachments to an empty list and style to a default MessageStyle.
 */
package com.melvifen.codexnative.data

data class ChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val createdAt: String,
    val engine: String? = null,
    val clientRequestId: String? = null,
    val jobId: String? = null,
    val displayAuthor: String? = null,
    val agentId: String? = null,
    val attachments: List<RemoteAttachment> = emptyList(),
    val style: MessageStyle = MessageStyle()
)
