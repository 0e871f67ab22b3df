/*
 * Renders one managed computer as a card with a status header, metric chips, action buttons, an
 * optional read-only screen preview and a list of its file transfers. All data comes from the
 * constructor, and the class keeps no state of its own between calls. A click either calls one of
 * the callbacks (send, control, screen toggle, cancel transfer) or writes the computer into one of
 * four shared MutableState holders (offline send, edit, reboot, remove). What happens next is left
 * to whoever reads those holders. The invoke operator emits composables, so it must be called from
 * composable code.
 */
package com.melvifen.codexnative.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.melvifen.codexnative.data.ComputerMetrics
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.ManagedComputer

/**
 * Holds the inputs for a single card; computer and state are read afresh on every invocation, so a
 * new instance or recomposition with updated values is what refreshes the card.
 */
internal class ComputerCardContent(
    private val computer: ManagedComputer,
    private val state: ConsoleUiState,
    private val onSend: (String) -> Unit,
    private val onControl: (String) -> Unit,
    private val onScreen: (String, Boolean) -> Unit,
    private val absoluteUrl: (String) -> String,
    private val imageLoader: ImageLoader,
    private val offlineConfirmation: MutableState<ManagedComputer?>,
    private val editing: MutableState<ManagedComputer?>,
    private val rebootConfirmation: MutableState<ManagedComputer?>,
    private val removeConfirmation: MutableState<ManagedComputer?>,
    private val context: Context,
    private val onCancelTransfer: (String) -> Unit
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(13.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Status dot uses the same green/red pair as the online label at the right, so
                // both always agree with computer.online.
                Box(
                    modifier = Modifier.size(10.dp).background(
                        if (computer.online) Color(0xFF208B55) else Color(0xFFC43E3E),
                        CircleShape
                    )
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The weight(1f) lets the id and name take all free width, pushing the online
                // label to the far right end of the row.
                Text(
                    text = computer.id + " \u00b7 " + computer.name,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Black
                )
                Text(
                    text = if (computer.online) "En ligne" else "Hors ligne",
                    color = if (computer.online) Color(0xFF208B55) else Color(0xFFC43E3E),
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // A null lastSeenAt is shown as the computer never having connected instead of a
            // formatted time.
            Text(
                text = computer.lastSeenAt?.let { "Derni\u00e8re connexion " + formatTime(it) }
                    ?: "Jamais connect\u00e9",
                color = Muted,
                style = MaterialTheme.typography.labelSmall
            )
            // Horizontal scrolling keeps the four chips at their natural width on narrow screens
            // instead of squeezing them.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Missing metrics become an all-null ComputerMetrics whose last argument is
                // "not_configured", so every chip below falls back to its unknown text.
                val metrics: ComputerMetrics = computer.metrics ?: ComputerMetrics(null, null, null, null, null, "not_configured")
                // Divides by 1_000_000_000, meaning decimal gigabytes; for integer byte counts the
                // result truncates, e.g. 249_800_000_000 bytes gives 249.
                val storageFreeGb = metrics.diskFreeBytes?.div(1_000_000_000)
                // Total falls back to the string "?" while free stays null, because only the free
                // value is tested when choosing the storage label.
                val storageTotalGb = metrics.diskTotalBytes?.div(1_000_000_000) ?: "?"
                // The chips have empty click handlers and only display values; the battery text
                // gets a " +" suffix when charging, e.g. 80 and charging gives "Batterie 80% +".
                AssistChip(
                    onClick = {},
                    label = {
                        Text(
                            text = if (metrics.batteryPct != null) {
                                "Batterie " + metrics.batteryPct + "%" + (if (metrics.batteryCharging) " +" else "")
                            } else {
                                "Batterie inconnue"
                            },
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                )
                // Only a null free value selects the unknown label, so a known free value with an
                // unknown total still renders, e.g. "Mémoire 120 Go libres / ? Go".
                AssistChip(
                    onClick = {},
                    label = {
                        Text(
                            text = if (storageFreeGb == null) "Mémoire ?" else "Mémoire " + storageFreeGb + " Go libres / " + storageTotalGb + " Go",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                )
                // Temperature is printed as received with no unit appended, or "?" when null.
                AssistChip(
                    onClick = {},
                    label = {
                        Text(
                            text = "Temp\u00e9rature " + (metrics.temperatureC ?: "?"),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                )
                // CPU percentage likewise falls back to "?", giving "CPU ? %".
                AssistChip(
                    onClick = {},
                    label = {
                        Text(
                            text = "CPU " + (metrics.cpuPercent ?: "?") + " %",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                )
            }
            // The send button exists only while the console state carries a direct transfer URL.
            if (state.directTransferUrl != null) {
                Button(
                    onClick = {
                        // Offline computers need a confirmation before sending
                        if (computer.online) onSend(computer.id) else offlineConfirmation.value = computer
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp)
                ) {
                    Text(text = "Envoyer vers " + computer.name)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                OutlinedButton(
                    onClick = {
                        editing.value = computer
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(text = "Modifier")
                }
                // Reboot is disabled while offline, and even when enabled it only sets
                // rebootConfirmation rather than rebooting.
                OutlinedButton(
                    onClick = {
                        rebootConfirmation.value = computer
                    },
                    modifier = Modifier.weight(1f),
                    enabled = computer.online
                ) {
                    Text(text = "Redémarrer")
                }
            }
            // Remove stays enabled whether or not the computer is online, and uses the theme error
            // color; it only sets removeConfirmation.
            OutlinedButton(
                onClick = {
                    removeConfirmation.value = computer
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.error
                )
            ) {
                Text(text = "Supprimer")
            }
            // meshManaged picks exactly one of two buttons: full remote control, or the read-only
            // screen toggle.
            if (computer.meshManaged) {
                Button(
                    onClick = {
                        onControl(computer.id)
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = computer.online
                ) {
                    Text(text = "Contrôler", fontWeight = FontWeight.Bold)
                }
            } else {
                OutlinedButton(
                    onClick = {
                        onScreen(computer.id, !computer.screenEnabled)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = computer.online
                ) {
                    Text(
                        text = if (computer.screenEnabled) "Masquer l'écran" else "Observer",
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The preview appears under the same condition that labels the toggle "Masquer
            // l'écran", so it is visible exactly when hiding is offered.
            if (!computer.meshManaged && computer.screenEnabled) {
                Text(
                    text = "LECTURE SEULE \u00b7 aucun clic, clavier ou contr\u00f4le",
                    color = Color(0xFF9A681C),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall
                )
                // The v parameter follows screenUpdatedAt, so the URL changes when a new frame is
                // reported; if it is null, the current time is used and every recomposition
                // produces a new URL and therefore a new request.
                val frameUrl =
                    absoluteUrl("/api/v2/computers/" + computer.id + "/screen/frame?v=" + (computer.screenUpdatedAt
                        ?: System.currentTimeMillis()))
                // The memory and disk caches are bypassed so each frame is fetched fresh
                val request = remember(frameUrl) {
                    ImageRequest.Builder(context)
                        .data(frameUrl)
                        .memoryCachePolicy(CachePolicy.DISABLED)
                        .diskCachePolicy(CachePolicy.DISABLED)
                        .build()
                }
                // Fit keeps the frame's aspect ratio inside a 150 to 360dp tall box, with black
                // filling the leftover space and an amber border marking the read-only view.
                AsyncImage(
                    model = request,
                    contentDescription = "\u00c9cran lecture seule " + computer.id,
                    imageLoader = imageLoader,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 150.dp, max = 360.dp)
                        .background(Color.Black)
                        .border(
                            4.dp,
                            Color(0xFFEBB64C),
                            RoundedCornerShape(10.dp)
                        ),
                    contentScale = ContentScale.Fit
                )
            }
            // Each transfer gets its own row in list order; an empty list draws nothing.
            for (transfer in computer.transfers) {
                Row(
                    modifier = Modifier.fillMaxWidth().background(
                        Color(0xFFF0F4F2),
                        RoundedCornerShape(9.dp)
                    ).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Filename and state share the weighted width and wrap to at most two lines,
                    // leaving room for the cancel button.
                    Text(
                        text = transfer.filename + " \u00b7 " + transfer.state,
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Cancel is offered only for the states "queued" and "downloading"; any other
                    // state string, including unexpected ones, shows no button.
                    if (listOf("queued", "downloading").contains(transfer.state)) {
                        TextButton(
                            onClick = {
                                onCancelTransfer(transfer.id)
                            }
                        ) {
                            Text(text = "Annuler")
                        }
                    }
                }
            }
        }
    }
}
