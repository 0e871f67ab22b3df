package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import com.melvifen.codexnative.data.ConsoleSession
import kotlin.jvm.internal.AdaptedFunctionReference

/**
 * Passes the whole ConsoleSession, not an id, to archiveSession. The returned Job is dropped.
 */
private class ArchiveSessionReference(viewModel: Any) : AdaptedFunctionReference(
    1,
    viewModel,
    ConsoleViewModel::class.java,
    "archiveSession",
    "archiveSession(Lcom/melvifen/codexnative/data/ConsoleSession;)Lkotlinx/coroutines/Job;",
    8
), Function1<ConsoleSession, Unit> {
    override fun invoke(p0: ConsoleSession) {
        (receiver as ConsoleViewModel).archiveSession(p0)
    }
}
