/*
 * Supplies fixed French labels for the buttons and dialog titles of the rich message views, each
 * held as a composable lambda rather than a function. Most values take a RowScope receiver, which
 * is the content slot type of Material 3 buttons, so they can be passed straight in as button
 * content; the two title values take no receiver. Icon labels follow one pattern: a content-copy
 * or select-all icon, a 5dp spacer, then the text. Nothing here holds state, and each val stays
 * the same lambda instance every time it is read.
 */
package com.melvifen.codexnative.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared button and dialog contents used by the rich message views.
object RichMessageLabels {
    /**
     * Text-only label; the RowScope receiver is unused and only matches the button content slot
     * type.
     */
    internal val showFullMessageButton: @Composable RowScope.() -> Unit = {
        Text("Afficher la suite du message")
    }
    /**
     * contentDescription is null, so screen readers announce only the "Copier tout" text; layout
     * is a 16dp icon, 5dp gap, then text.
     */
    internal val copyAllButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(5.dp))
        Text("Copier tout")
    }
    /**
     * Same icon, gap and text pattern, but the icon is 17dp, not 16dp.
     */
    internal val selectTextButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.SelectAll,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
        )
        Spacer(Modifier.width(5.dp))
        Text("Sélectionner")
    }
    /**
     * No RowScope receiver, so this fits a plain title slot, such as a dialog title, rather than a
     * button row.
     */
    internal val selectTextTitle: @Composable () -> Unit = {
        Text("Sélectionner le texte")
    }
    internal val fullMessageTitle: @Composable () -> Unit = {
        Text("Message complet")
    }
    /**
     * Same contents as copyAllButton, but kept as a separate value, so resizing one icon or
     * changing one text leaves the other unchanged.
     */
    internal val copyAllDialogButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(5.dp))
        Text("Copier tout")
    }
    internal val closeTextDialogButton: @Composable RowScope.() -> Unit = {
        Text("Fermer")
    }
    /**
     * Smallest icon in this object, at 15dp.
     */
    internal val copyCodeBlockButton: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
        )
        Spacer(Modifier.width(5.dp))
        Text("Copier ce bloc")
    }
    internal val openAttachmentButton: @Composable RowScope.() -> Unit = {
        Text("Télécharger / ouvrir")
    }
    internal val copyAttachmentLinkButton: @Composable RowScope.() -> Unit = {
        Text("Copier le lien")
    }
    internal val shareAttachmentButton: @Composable RowScope.() -> Unit = {
        Text("Partager le fichier…")
    }
    internal val sendAttachmentDirectlyButton: @Composable RowScope.() -> Unit = {
        Text("Envoyer directement")
    }
    internal val closeAttachmentActionsButton: @Composable RowScope.() -> Unit = {
        Text("Fermer")
    }
    /**
     * Forces white text whatever color the enclosing button or theme would supply.
     */
    internal val openMediaButton: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ouvrir",
            color = Color.White,
        )
    }
    internal val artifactActionsButton: @Composable RowScope.() -> Unit = {
        Text("Actions")
    }
    internal val copyLinkButton: @Composable RowScope.() -> Unit = {
        Text("Copier")
    }
    internal val shareLinkButton: @Composable RowScope.() -> Unit = {
        Text("Partager")
    }
    internal val sendLinkDirectlyButton: @Composable RowScope.() -> Unit = {
        Text("Envoyer directement")
    }
    /**
     * The text "Fermer" is repeated in three separate values, so renaming it means editing each
     * one.
     */
    internal val closeLinkActionsButton: @Composable RowScope.() -> Unit = {
        Text("Fermer")
    }
}
