/*
 * Adapts the view model's retryQueued to a (String) -> Unit callback, forwarding each id
 * unchanged.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal class RetryQueuedReference(
    private val viewModel: ConsoleViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        viewModel.retryQueued(id)
    }
}
