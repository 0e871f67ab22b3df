/*
 * Groups optional foreground, background and border strings; any value not passed stays null.
 */
package com.melvifen.codexnative.ui

data class RichMessagePalette(
    val foreground: String? = null,
    val background: String? = null,
    val border: String? = null,
)
