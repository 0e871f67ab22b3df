package com.melvifen.codexnative

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/** Uses the extras from [extrasProducer] when it yields any, otherwise the activity's default extras. */
class MainActivityCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // The fallback applies only when no producer was given. A supplied producer's result is
        // always used.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
