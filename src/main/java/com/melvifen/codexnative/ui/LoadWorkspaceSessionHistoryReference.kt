package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Passes the Boolean straight to loadWorkspaceSessionHistory and discards the returned Job.
 */
private class LoadWorkspaceSessionHistoryReference(viewModel: Any) : AdaptedFunctionReference(
    1,
    viewModel,
    ConsoleViewModel::class.java,
    "loadWorkspaceSessionHistory",
    "loadWorkspaceSessionHistory(Z)Lkotlinx/coroutines/Job;",
    8
), Function1<Boolean, Unit> {
    override fun invoke(p0: Boolean) {
        (receiver as ConsoleViewModel).loadWorkspaceSessionHistory(p0)
    }
}
