/*
 * Suggested workspace; unlike Workspace, root and label are required with no defaults.
 */
package com.melvifen.codexnative.data

data class WorkspaceProposal(
    val id: String,
    val name: String,
    val root: String,
    val rootLabel: String
)
