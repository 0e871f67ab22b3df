/*
 * Exposes archiveCompleted on a held ConsoleViewModel as a no-argument function value that returns
 * Unit.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class ArchiveCompletedReference(
    private val viewModel: ConsoleViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.archiveCompleted()
    }
}
