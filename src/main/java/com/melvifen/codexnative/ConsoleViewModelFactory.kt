/*
 * Builds ConsoleViewModel with a given api, storage namespace, update-check switch and provider
 * filter, for screens that cannot rely on the constructor defaults. Update checks default to off
 * here, while the view model's own default is on.
 */
package com.melvifen.codexnative

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melvifen.codexnative.data.ConsoleApi

class ConsoleViewModelFactory(
    private val application: Application,
    private val api: ConsoleApi,
    private val storageNamespace: String,
    private val updateChecksEnabled: Boolean = false,
    private val providerFilter: String? = null,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other view model class fails with IllegalArgumentException.
        require(modelClass.isAssignableFrom(ConsoleViewModel::class.java))
        @Suppress("UNCHECKED_CAST")
        return ConsoleViewModel(
            application,
            api,
            storageNamespace,
            updateChecksEnabled,
            providerFilter,
        ) as T
    }
}
