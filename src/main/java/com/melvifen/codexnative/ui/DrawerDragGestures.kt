/*
 * Horizontal drag detector that sets the shared drawer state to true when a finished drag's net
 * movement is more than 24 pixels leftward.
 */
package com.melvifen.codexnative.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDrawerDrag(drawerOpen: MutableState<Boolean>) {
    // Reset at each drag start, so only the current gesture counts; for example, -30 then +10 sums
    // to -20 and does not open.
    var accumulatedDrag = 0f
    // Opens the drawer once a drag ends with enough leftward travel.
    detectHorizontalDragGestures(
        onDragStart = { accumulatedDrag = 0f },
        onDragEnd = {
            if (accumulatedDrag < -24f) {
                // This detector never sets the value back to false.
                drawerOpen.value = true
            }
        },
        onHorizontalDrag = { _, dragAmount ->
            accumulatedDrag += dragAmount
        }
    )
}
