package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Two-argument Unit callback for removeComputer. The returned Job is dropped, so callers cannot
 * await or cancel it.
 */
private class RemoveComputerReference(viewModel: Any) : AdaptedFunctionReference(
    2,
    viewModel,
    ConsoleViewModel::class.java,
    "removeComputer",
    "removeComputer(Ljava/lang/String;Ljava/lang/String;)Lkotlinx/coroutines/Job;",
    8
), Function2<String, String, Unit> {
    override fun invoke(p0: String, p1: String) {
        (receiver as ConsoleViewModel).removeComputer(p0, p1)
    }
}
