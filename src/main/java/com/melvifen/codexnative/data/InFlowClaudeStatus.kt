/*
 * Holds one snapshot of a host's Claude state, where every field defaults to empty, false or zero,
 * and derives a display badge from it.
 */
package com.melvifen.codexnative.data

data class InFlowClaudeStatus(
    val sessionId: String? = null,
    val host: String = "",
    val route: String = "",
    val workspace: String = "",
    val reachable: Boolean = false,
    val claudeInstalled: Boolean = false,
    val claudeLoggedIn: Boolean = false,
    val effectiveTarget: String = "local",
    val diagnostic: String = "",
    val openSessions: Int = 0,
    val activeSessions: Int = 0
) {
    /**
     * True only when Claude is both installed and logged in; reachable is not checked here.
     */
    val onRemote: Boolean get() = claudeInstalled && claudeLoggedIn
    val badge: String
        get() = when {
            onRemote -> "Serveur inFlow"
            reachable -> "Repli VPS"
            else -> "Serveur injoignable"
        }
}
