package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Zero-argument callback for refreshOpenAIBilling. The Job it returns is ignored.
 */
private class RefreshOpenAIBillingReference(viewModel: Any) : AdaptedFunctionReference(
    0,
    viewModel,
    ConsoleViewModel::class.java,
    "refreshOpenAIBilling",
    "refreshOpenAIBilling()Lkotlinx/coroutines/Job;",
    8
), Function0<Unit> {
    override fun invoke() {
        (receiver as ConsoleViewModel).refreshOpenAIBilling()
    }
}
