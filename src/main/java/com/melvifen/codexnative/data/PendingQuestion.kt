/*
 * A question awaiting an answer, tied to a session or job, with input fields, approval options and
 * an optional auto-resolution time.
 */
package com.melvifen.codexnative.data

data class PendingQuestion(
    val id: String,
    val kind: String,
    val engine: String = "codex",
    val state: String,
    val sessionId: String?,
    val jobId: String?,
    val title: String,
    val prompt: String,
    val fields: List<QuestionField>,
    val approvalOptions: List<QuestionOption>,
    val autoResolutionMs: Long?,
)
