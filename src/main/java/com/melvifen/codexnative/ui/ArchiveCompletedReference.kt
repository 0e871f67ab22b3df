package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Zero-argument callback for archiveCompleted. Its Job result never reaches callers.
 */
private class ArchiveCompletedReference(viewModel: Any) : AdaptedFunctionReference(
    0,
    viewModel,
    ConsoleViewModel::class.java,
    "archiveCompleted",
    "archiveCompleted()Lkotlinx/coroutines/Job;",
    8
), Function0<Unit> {
    override fun invoke() {
        (receiver as ConsoleViewModel).archiveCompleted()
    }
}
