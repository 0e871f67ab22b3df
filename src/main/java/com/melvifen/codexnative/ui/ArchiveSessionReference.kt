/*
 * Wraps a ConsoleViewModel as a one-argument function value; invoking it with a ConsoleSession
 * passes that session to archiveSession.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import com.melvifen.codexnative.data.ConsoleSession

internal class ArchiveSessionReference(
    private val viewModel: ConsoleViewModel,
) : Function1<ConsoleSession, Unit> {
    override fun invoke(session: ConsoleSession) {
        viewModel.archiveSession(session)
    }
}
