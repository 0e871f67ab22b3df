/*
 * Two-argument function value handing an id and an enabled flag, in that order, to
 * setComputerScreen.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class SetComputerScreenReference(
    private val viewModel: ConsoleViewModel,
) : Function2<String, Boolean, Unit> {
    override fun invoke(id: String, enabled: Boolean) {
        viewModel.setComputerScreen(id, enabled)
    }
}
