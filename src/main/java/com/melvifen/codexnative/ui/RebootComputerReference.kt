/*
 * One-argument function value passing each string id unchanged to the view model's rebootComputer.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class RebootComputerReference(
    private val viewModel: ConsoleViewModel,
) : Function1<String, Unit> {
    override fun invoke(id: String) {
        viewModel.rebootComputer(id)
    }
}
