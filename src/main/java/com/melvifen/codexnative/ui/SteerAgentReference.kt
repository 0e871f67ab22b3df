/*
 * Adapts the view model's steerAgent to an (AgentActivity, String) -> Unit callback, forwarding
 * the activity and message unchanged and in that order.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import com.melvifen.codexnative.data.AgentActivity

internal class SteerAgentReference(
    private val viewModel: ConsoleViewModel,
) : (AgentActivity, String) -> Unit {
    override fun invoke(
        activity: AgentActivity,
        message: String,
    ) {
        viewModel.steerAgent(activity, message)
    }
}
