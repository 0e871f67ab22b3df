package com.melvifen.codexnative.data

/**
 * A root a new workspace can be created under; the label falls back to the key.
 */
data class WorkspaceRoot(
    val key: String,
    val label: String
)
