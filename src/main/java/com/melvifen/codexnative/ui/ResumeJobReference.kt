package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Unit callback over resumeJob. The Job it returns is dropped here.
 */
private class ResumeJobReference(viewModel: Any) : AdaptedFunctionReference(
    1,
    viewModel,
    ConsoleViewModel::class.java,
    "resumeJob",
    "resumeJob(Ljava/lang/String;)Lkotlinx/coroutines/Job;",
    8
), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as ConsoleViewModel).resumeJob(p0)
    }
}
