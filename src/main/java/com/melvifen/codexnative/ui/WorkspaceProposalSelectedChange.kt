/*
 * Change handler that stores the given checked value under one proposal's id in a shared snapshot
 * map, so Compose readers of that entry see the update.
 */
package com.melvifen.codexnative.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.melvifen.codexnative.data.WorkspaceProposal

internal class WorkspaceProposalSelectedChange(
    private val selected: SnapshotStateMap<String, Boolean>,
    private val proposal: WorkspaceProposal,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selected[proposal.id] = checked
    }
}
