/*
 * Holds the id, title and prompt text of a question that a card can carry.
 */
package com.melvifen.codexnative.data

data class AgentXQuestion(
    val id: String,
    val title: String,
    val prompt: String,
)
