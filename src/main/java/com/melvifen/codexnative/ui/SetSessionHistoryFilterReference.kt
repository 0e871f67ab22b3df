/*
 * Function value passing each filter string unchanged to setSessionHistoryFilter on the held
 * ConsoleViewModel.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class SetSessionHistoryFilterReference(
    private val viewModel: ConsoleViewModel,
) : Function1<String, Unit> {
    override fun invoke(filter: String) {
        viewModel.setSessionHistoryFilter(filter)
    }
}
