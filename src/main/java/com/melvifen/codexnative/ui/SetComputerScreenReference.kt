package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Callback for setComputerScreen taking a string and a flag. Its Job result is discarded.
 */
private class SetComputerScreenReference(viewModel: Any) : AdaptedFunctionReference(
    2,
    viewModel,
    ConsoleViewModel::class.java,
    "setComputerScreen",
    "setComputerScreen(Ljava/lang/String;Z)Lkotlinx/coroutines/Job;",
    8
), Function2<String, Boolean, Unit> {
    override fun invoke(p0: String, p1: Boolean) {
        (receiver as ConsoleViewModel).setComputerScreen(p0, p1)
    }
}
