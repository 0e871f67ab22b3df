package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

/**
 * Exposes viewModel.login as a plain (String) -> Unit and passes the access code through
 * unchanged.
 */
internal class ConsoleLoginFunction(
    private val viewModel: ConsoleViewModel,
) : Function1<String, Unit> {
    override fun invoke(token: String) {
        viewModel.login(token)
    }
}
