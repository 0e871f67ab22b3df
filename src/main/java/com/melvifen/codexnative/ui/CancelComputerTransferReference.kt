/*
 * Function value holding a ConsoleViewModel; each call passes its string id unchanged to
 * cancelComputerTransfer.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class CancelComputerTransferReference(
    private val viewModel: ConsoleViewModel,
) : Function1<String, Unit> {
    override fun invoke(id: String) {
        viewModel.cancelComputerTransfer(id)
    }
}
