/*
 * Function value that forwards each string id it receives to the view model's cancelAgent.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class CancelAgentReference(
    private val viewModel: ConsoleViewModel,
) : Function1<String, Unit> {
    override fun invoke(id: String) {
        viewModel.cancelAgent(id)
    }
}
