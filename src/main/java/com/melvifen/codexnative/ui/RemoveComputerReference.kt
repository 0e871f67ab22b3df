/*
 * Two-argument function value forwarding a computer id and mode string, in that order, to
 * removeComputer.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class RemoveComputerReference(
    private val viewModel: ConsoleViewModel,
) : Function2<String, String, Unit> {
    override fun invoke(id: String, mode: String) {
        viewModel.removeComputer(id, mode)
    }
}
