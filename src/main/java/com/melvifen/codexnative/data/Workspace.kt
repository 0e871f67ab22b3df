/*
 * Named workspace; root and label default to empty, and it starts unpinned.
 */
package com.melvifen.codexnative.data

data class Workspace(
    val id: String,
    val name: String,
    val root: String = "",
    val rootLabel: String = "",
    val pinned: Boolean = false
)
