/*
 * Wraps the view model's selectSession as a (String) -> Unit callback that forwards each session
 * id unchanged.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class SelectSessionReference(
    private val viewModel: ConsoleViewModel,
) : (String) -> Unit {
    override fun invoke(sessionId: String) {
        viewModel.selectSession(sessionId)
    }
}
