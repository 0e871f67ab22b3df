/*
 * Describes a session tied to a workspace; only session id and workspace path and label must be
 * given, the rest default.
 */
package com.melvifen.codexnative.data

data class RemoteConversation(
    val sessionId: String,
    val workspacePath: String,
    val workspaceLabel: String,
    val updatedAt: String? = null,
    val sizeBytes: Long = 0,
    val attached: Boolean = false,
    val consoleSessionId: String? = null,
)
