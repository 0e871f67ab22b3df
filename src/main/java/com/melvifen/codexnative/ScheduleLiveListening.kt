/*
 * Suspends for delayMillis, then starts live listening; if the coroutine is cancelled during the
 * delay, listening never starts.
 */
package com.melvifen.codexnative

import kotlinx.coroutines.delay

suspend fun scheduleLiveListening(activity: MainActivity, delayMillis: Long) {
    delay(delayMillis)
    activity.startLiveListening()
}
