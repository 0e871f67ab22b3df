/*
 * Immutable record of an action with its state; session, job and error may be null.
 */
package com.melvifen.codexnative.data

data class WakeInstruction(
    val id: String,
    val sessionId: String?,
    val jobId: String?,
    val action: String,
    val state: String,
    val executeAt: String,
    val createdAt: String,
    val error: String? = null
)
