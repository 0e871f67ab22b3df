/*
 * Holds a pending user turn's id, text and ChatGPT-answer flag.
 */
package com.melvifen.codexnative

internal data class PendingDuoTurn(
    val turnId: Long,
    val userText: String,
    val includeChatGptAnswer: Boolean,
)
