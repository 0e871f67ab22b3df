/*
 * Function value forwarding its Boolean reset flag to loadWorkspaceSessionHistory on the held
 * ConsoleViewModel.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class LoadWorkspaceSessionHistoryReference(
    private val viewModel: ConsoleViewModel,
) : Function1<Boolean, Unit> {
    override fun invoke(reset: Boolean) {
        viewModel.loadWorkspaceSessionHistory(reset)
    }
}
