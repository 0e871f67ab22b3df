/*
 * No-argument function value whose every call invokes logout on the held view model.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class LogoutReference(
    private val viewModel: ConsoleViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.logout()
    }
}
