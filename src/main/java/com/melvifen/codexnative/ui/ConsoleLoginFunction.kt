package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

/**
 * Exposes viewModel.login as a plain (String) -> Unit and passes the server string through
 * unchanged.
 */
private class ConsoleLoginFunction(
    private val viewModel: ConsoleViewModel,
) : Function1<String, Unit> {
    override fun invoke(server: String) {
        viewModel.login(server)
    }
}
