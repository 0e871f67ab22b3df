package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Adapts cancelComputerTransfer to a Unit callback. The Job it returns is not passed back.
 */
private class CancelComputerTransferReference(viewModel: Any) : AdaptedFunctionReference(
    1,
    viewModel,
    ConsoleViewModel::class.java,
    "cancelComputerTransfer",
    "cancelComputerTransfer(Ljava/lang/String;)Lkotlinx/coroutines/Job;",
    8
), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as ConsoleViewModel).cancelComputerTransfer(p0)
    }
}
