package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Adapts rebootComputer to a one-argument Unit callback and drops the Job it returns.
 */
private class RebootComputerReference(viewModel: Any) : AdaptedFunctionReference(
    1,
    viewModel,
    ConsoleViewModel::class.java,
    "rebootComputer",
    "rebootComputer(Ljava/lang/String;)Lkotlinx/coroutines/Job;",
    8
), Function1<String, Unit> {
    /**
     * The receiver must be a ConsoleViewModel, or this cast throws ClassCastException.
     */
    override fun invoke(p0: String) {
        (receiver as ConsoleViewModel).rebootComputer(p0)
    }
}
