/*
 * Immutable health snapshot; defaults describe a non-critical state with level "unknown".
 */
package com.melvifen.codexnative.data

data class VpsHealth(
    val critical: Boolean = false,
    val level: String = "unknown",
    val title: String = "",
    val message: String = "",
    val sampledAt: String = ""
)
