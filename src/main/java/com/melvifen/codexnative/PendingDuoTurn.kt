package com.melvifen.codexnative

private data class PendingDuoTurn(
    val turnId: Long,
    val userText: String,
    val includeChatGptAnswer: Boolean,
)
