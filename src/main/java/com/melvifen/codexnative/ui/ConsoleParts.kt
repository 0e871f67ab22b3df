package com.melvifen.codexnative.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.melvifen.codexnative.data.AgentActivity
import com.melvifen.codexnative.data.ConsoleSession
import com.melvifen.codexnative.data.ConsoleUiState
import com.melvifen.codexnative.data.ManagedComputer
import com.melvifen.codexnative.data.continuationDescendsFrom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Whether a computer's read-only screen is requested on or off. */
enum class ComputerScreenMode { On, Off }

private val timeFormatter = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault())

/** An ISO-8601 instant in local time ("dd/MM HH:mm"); any other text is returned unchanged. */
fun formatTime(value: String): String =
    runCatching { timeFormatter.format(Instant.parse(value)) }.getOrDefault(value)

/**
 * Where a session stands in its chain of continued contexts, e.g. "Contexte 2/3 · suivie"; empty
 * when it is a lone session.
 */
fun continuityLabel(session: ConsoleSession, sessions: List<ConsoleSession>): String = buildList {
    if (session.logicalHistoryCount > 1) add("Contexte ${session.logicalContextIndex + 1}/${session.logicalHistoryCount}")
    else if (session.continuationIndex > 0) add("Suite ${session.continuationIndex}")
    if (sessions.any { it.id != session.id && continuationDescendsFrom(it, session.id, sessions) }) add("suivie")
    if (session.automaticContinuation) add("reprise auto")
    session.continuationState?.takeIf { it.isNotBlank() }?.let(::add)
}.joinToString(" · ")

/** One session of a drawer list: a tap opens it, "Archiver" closes it (not offered on archived rows). */
@Composable
fun SessionRow(
    session: ConsoleSession,
    selected: Boolean,
    queuedCount: Int,
    onClick: (ConsoleSession) -> Unit,
    onArchive: (ConsoleSession) -> Unit,
    subtitle: String = "",
    continuityLabel: String,
    archived: Boolean,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) engineSoftColor(session.provider) else Color.Transparent, RoundedCornerShape(12.dp))
            .clickable { onClick(session) }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(9.dp).background(if (session.busy) Accent else engineColor(session.provider).copy(alpha = 0.6f), CircleShape))
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Text(session.logicalTitle, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            val details = listOf(subtitle, continuityLabel, if (queuedCount > 0) "$queuedCount en file" else "", if (session.archived) "archivée" else "")
                .filter { it.isNotBlank() }.joinToString(" · ")
            if (details.isNotBlank()) Text(details, style = MaterialTheme.typography.labelSmall, color = Muted)
        }
        if (!archived && session.canDismiss && !session.protected) {
            TextButton(onClick = { onArchive(session) }) { Text("Archiver") }
        }
    }
}

/** A sub-agent in the feed: its mission and latest work, with stop and steer controls. */
@Composable
fun AgentCard(
    task: AgentActivity,
    onCancelAgent: (AgentActivity) -> Unit,
    onSteerAgent: (AgentActivity, String) -> Unit,
) {
    var steer by remember(task.id) { mutableStateOf("") }
    Card(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(containerColor = PaperElevated),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Agent ${task.name} · ${task.state}", fontWeight = FontWeight.Bold, color = if (task.active) Accent else Moss)
            if (task.mission.isNotBlank()) Text(task.mission, style = MaterialTheme.typography.bodySmall)
            (task.comments.takeLast(3) + task.actions.takeLast(3)).forEach {
                Text("• $it", style = MaterialTheme.typography.labelSmall, color = Muted, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            if (task.files.isNotEmpty()) Text("Fichiers : " + task.files.joinToString(", "), style = MaterialTheme.typography.labelSmall)
            task.result?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            if (task.active) {
                OutlinedTextField(
                    value = steer,
                    onValueChange = { steer = it },
                    label = { Text("Consigne pour l'agent") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedButton(enabled = steer.isNotBlank(), onClick = { onSteerAgent(task, steer.trim()); steer = "" }) { Text("Orienter l'agent") }
                    OutlinedButton(onClick = { onCancelAgent(task) }) { Text("Arrêter l'agent") }
                }
            }
        }
    }
}

/** The card body of one computer in the computers dialog, adapting its callbacks to ids. */
@Composable
fun ColumnScope.ComputersDialogCard(
    computer: ManagedComputer,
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
) {
    ComputerCardContent(
        computer = computer,
        state = state,
        onSend = { onSend(computer) },
        onControl = { onControl(computer) },
        onScreen = { _, enabled -> onScreen(computer, if (enabled) ComputerScreenMode.On else ComputerScreenMode.Off) },
        absoluteUrl = absoluteUrl,
        imageLoader = imageLoader,
        offlineConfirmation = offlineConfirmation,
        editing = editing,
        rebootConfirmation = rebootConfirmation,
        removeConfirmation = removeConfirmation,
        context = context,
        onCancelTransfer = onCancelTransfer,
    )(this)
}
