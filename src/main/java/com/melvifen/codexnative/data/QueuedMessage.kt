/*
 * Holds one message waiting to be sent in a session, with its attachments and optional model,
 * effort and permission overrides.
 */
package com.melvifen.codexnative.data

/**
 * New entries start in state "queued" with no error; since every field is a val, any state change
 * needs copy().
 */
data class QueuedMessage(
    val id: String,
    val sessionId: String,
    val text: String,
    val attachments: List<LocalAttachment>,
    val createdAtMillis: Long,
    val model: String? = null,
    val effort: String? = null,
    val temporaryEffort: Boolean = false,
    val permissionMode: String? = null,
    val state: String = "queued",
    val error: String? = null,
    val remote: Boolean = false,
)
