/*
 * No-argument function value that calls refreshOpenAIBilling on the held ConsoleViewModel each
 * time it is invoked.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class RefreshOpenAIBillingReference(
    private val viewModel: ConsoleViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.refreshOpenAIBilling()
    }
}
