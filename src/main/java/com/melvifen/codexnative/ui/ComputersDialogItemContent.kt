/*
 * Builds the per-index content lambda for a lazy list of managed computers: for each index it
 * looks up the computer, wraps it in a white card with 16 dp rounded corners, and hands it to
 * ComputersDialogCard together with every callback and state holder it received.
 */
package com.melvifen.codexnative.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.ManagedComputer

/**
 * Returns a lambda instead of drawing directly, so the caller can pass it as item content. Every
 * card gets the same four MutableState holders, so a computer that any card writes into one of
 * them is what every reader of that holder sees.
 */
internal fun ComputersDialogItemContent(
    items: List<ManagedComputer>,
    state: ConsoleUiState,
    onSend: (ManagedComputer) -> Unit,
    onControl: (ManagedComputer) -> Unit,
    onScreen: (ManagedComputer, ComputerScreenMode) -> Unit,
    absoluteUrl: (String?) -> String,
    imageLoader: ImageLoader,
    offlineConfirmation: MutableState<ManagedComputer?>,
    editing: MutableState<ManagedComputer?>,
    rebootConfirmation: MutableState<ManagedComputer?>,
    removeConfirmation: MutableState<ManagedComputer?>,
    context: Context,
    onCancelTransfer: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val computer = items[index]
    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        ComputersDialogCard(
            computer = computer,
            state = state,
            onSend = onSend,
            onControl = onControl,
            onScreen = onScreen,
            absoluteUrl = absoluteUrl,
            imageLoader = imageLoader,
            offlineConfirmation = offlineConfirmation,
            editing = editing,
            rebootConfirmation = rebootConfirmation,
            removeConfirmation = removeConfirmation,
            context = context,
            onCancelTransfer = onCancelTransfer,
        )
    }
}
