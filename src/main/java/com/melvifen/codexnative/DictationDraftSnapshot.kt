/*
 * Draft text and selection captured when dictation starts, used for inserting or restoring.
 */
package com.melvifen.codexnative

data class DictationDraftSnapshot(
    val text: String,
    val start: Int,
    val end: Int,
)
