/*
 * Function object that returns the activity's view model store, read at each call rather than
 * captured at construction.
 */
package com.melvifen.codexnative

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class MainActivityViewModelStoreProducer(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
