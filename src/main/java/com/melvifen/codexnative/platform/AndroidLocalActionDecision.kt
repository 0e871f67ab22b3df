/*
 * Models the three outcomes of checking a command: not a local action, an action to execute, or a
 * rejection with its reason.
 */
package com.melvifen.codexnative.platform

/** Result of intercepting an operator command. */
sealed interface AndroidLocalActionDecision {
    data object NotLocalAction : AndroidLocalActionDecision
    data class Execute(val action: AndroidLocalAction) : AndroidLocalActionDecision
    data class Reject(val reason: AndroidLocalActionRejection) : AndroidLocalActionDecision
}
