/*
 * Supplies a reusable composable lambda that draws the filled Close icon with the accessibility
 * label "Fermer".
 */
package com.melvifen.codexnative.platform

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

val closeIconContent: @Composable () -> Unit = @Composable {
    Icon(
        Icons.Default.Close,
        contentDescription = "Fermer"
    )
}
