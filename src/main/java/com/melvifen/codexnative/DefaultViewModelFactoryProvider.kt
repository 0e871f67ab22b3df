/*
 * Supplies the activity's default ViewModelProvider factory as a no-argument function, reading the
 * property anew on every call.
 */
package com.melvifen.codexnative

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelFactoryProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
