package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Unit callback over cancelJob. The Job it returns is dropped, so completion cannot be observed.
 */
private class CancelJobReference(viewModel: Any) : AdaptedFunctionReference(
    1,
    viewModel,
    ConsoleViewModel::class.java,
    "cancelJob",
    "cancelJob(Ljava/lang/String;)Lkotlinx/coroutines/Job;",
    8
), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as ConsoleViewModel).cancelJob(p0)
    }
}
