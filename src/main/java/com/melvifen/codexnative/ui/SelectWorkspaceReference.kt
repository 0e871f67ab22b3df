/*
 * Function value that forwards a workspace id string to the held ConsoleViewModel's
 * selectWorkspace.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class SelectWorkspaceReference(
    private val viewModel: ConsoleViewModel,
) : Function1<String, Unit> {
    override fun invoke(id: String) {
        viewModel.selectWorkspace(id)
    }
}
