/*
 * Runs the given block on Dispatchers.Default and hands back its result.
 */
package com.melvifen.codexnative

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> ConsoleViewModel.parse(block: () -> T): T = withContext(Dispatchers.Default) { block() }
