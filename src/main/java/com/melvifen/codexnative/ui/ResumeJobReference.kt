/*
 * One-argument function value that passes each id it receives to resumeJob on the view model.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class ResumeJobReference(
    private val viewModel: ConsoleViewModel,
) : Function1<String, Unit> {
    override fun invoke(id: String) {
        viewModel.resumeJob(id)
    }
}
