package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Zero-argument callback for logout. The returned Job is discarded.
 */
private class LogoutReference(viewModel: Any) : AdaptedFunctionReference(
    0,
    viewModel,
    ConsoleViewModel::class.java,
    "logout",
    "logout()Lkotlinx/coroutines/Job;",
    8
), Function0<Unit> {
    override fun invoke() {
        (receiver as ConsoleViewModel).logout()
    }
}
