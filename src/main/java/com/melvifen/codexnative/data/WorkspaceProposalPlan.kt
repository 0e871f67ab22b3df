/*
 * Bundles two flags, selected workspace ids, proposed workspaces and WorkspaceRoot entries
 * together.
 */
package com.melvifen.codexnative.data

data class WorkspaceProposalPlan(
    val direct: Boolean,
    val multiple: Boolean,
    val selectedWorkspaceIds: List<String>,
    val suggestions: List<WorkspaceProposal>,
    val roots: List<WorkspaceRoot>
)
