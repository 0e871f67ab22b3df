/*
 * Draws one entry of a lazy list of sessions as a tappable card for choosing where shared content
 * goes. invoke reads the session at the given index and finds its workspace in the ui state. It
 * then picks a tint, a status dot, a title and a subtitle from the session's role and busy flag.
 * The tap handler is built from onTarget and the session, so the choice goes back to the caller.
 */
package com.melvifen.codexnative.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.melvifen.codexnative.data.ConsoleSession
import com.melvifen.codexnative.data.ConsoleUiState

internal class ShareTargetItemContent(
    private val items: List<ConsoleSession>,
    private val state: ConsoleUiState,
    private val onTarget: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this throws.
        val session = items[index]
        // Null when no workspace in state has the session's workspaceId, and the subtitle then
        // leaves out the name.
        val workspace = state.workspaces.find { it.id == session.workspaceId }
        Surface(
            onClick = ShareTargetSelect(onTarget, session),
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = when {
                session.systemRole == "agent-x" -> Color(0xFFE8F1FF)
                session.busy -> Color(0xFFFFF1DB)
                else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.52f)
            },
        ) {
            Row(
                Modifier.padding(horizontal = 13.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Status dot: Accent while busy, faded Moss when idle.
                Box(
                    Modifier
                        .size(10.dp)
                        .background(
                            if (session.busy) Accent else Moss.copy(alpha = 0.72f),
                            CircleShape
                        )
                )
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        if (session.systemRole == "agent-x") "Agent X · nouvelle tâche" else session.logicalTitle,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        buildString {
                            // isNullOrBlank covers both a missing workspace and a blank name.
                            if (!workspace?.name.isNullOrBlank()) append(workspace?.name)
                            if (session.busy) {
                                // The separator is added only after a name, so a busy session
                                // without a workspace reads just "en cours".
                                if (isNotEmpty()) append(" · ")
                                append("en cours")
                            }
                        }.ifBlank { "session ouverte" },
                        style = MaterialTheme.typography.labelSmall,
                        color = Muted
                    )
                }
                Icon(
                    Icons.Default.Edit,
                    contentDescription = "Préparer le message",
                    Modifier.size(20.dp),
                    tint = Accent
                )
            }
        }
    }
}
