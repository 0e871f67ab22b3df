/*
 * One-argument function value that hands each id straight to the held view model's cancelJob.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class CancelJobReference(
    private val viewModel: ConsoleViewModel,
) : Function1<String, Unit> {
    override fun invoke(id: String) {
        viewModel.cancelJob(id)
    }
}
