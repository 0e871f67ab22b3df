/*
 * Suspends while the given view model runs refreshAll with false.
 */
package com.melvifen.codexnative.ui

import com.melvifen.codexnative.ConsoleViewModel

internal suspend fun refreshViewModel(model: ConsoleViewModel) {
    model.refreshAll(false)
}
