/*
 * Holds optional foreground, background and border values for a message; each defaults to null.
 */
package com.melvifen.codexnative.data

data class MessageStyle(
    val foreground: String? = null,
    val background: String? = null,
    val border: String? = null,
)
