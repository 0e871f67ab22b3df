package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Unit callback over cancelAgent. The Job it returns is discarded here.
 */
private class CancelAgentReference(viewModel: Any) : AdaptedFunctionReference(
    1,
    viewModel,
    ConsoleViewModel::class.java,
    "cancelAgent",
    "cancelAgent(Ljava/lang/String;)Lkotlinx/coroutines/Job;",
    8
), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as ConsoleViewModel).cancelAgent(p0)
    }
}
