/*
 * Flips the selection stored under one proposal's id in the shared map. A missing entry counts as
 * unselected, so the first call stores true.
 */
package com.melvifen.codexnative.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.melvifen.codexnative.data.WorkspaceProposal

internal class WorkspaceProposalToggle(
    private val selected: SnapshotStateMap<String, Boolean>,
    private val proposal: WorkspaceProposal,
) : () -> Unit {
    override fun invoke() {
        selected[proposal.id] = !(selected[proposal.id] == true)
    }
}
