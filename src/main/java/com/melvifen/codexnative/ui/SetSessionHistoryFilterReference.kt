package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * setSessionHistoryFilter returns nothing, so this plain reference needs no result adapting,
 * unlike the Job-returning ones.
 */
private class SetSessionHistoryFilterReference(viewModel: Any) : FunctionReferenceImpl(
    1,
    viewModel,
    ConsoleViewModel::class.java,
    "setSessionHistoryFilter",
    "setSessionHistoryFilter(Ljava/lang/String;)V",
    0
), Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as ConsoleViewModel).setSessionHistoryFilter(p0)
    }
}
