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
object `ComposableSingletons$RichMessageKt` {
    /**
     * Each val is built once, when the object is first used, so every composition reuses the same
     * lambda instance. The RowScope receiver matches row-shaped content slots such as Button
     * content.
     */
    internal val `lambda$2042621543`: @Composable RowScope.() -> Unit = {
        Text("Afficher la suite du message")
    }
    /**
     * contentDescription is null because the Text beside the icon already labels the button for
     * accessibility services. The 5dp Spacer keeps the icon and label apart.
     */
    internal val `lambda$424435394`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(5.dp))
        Text("Copier tout")
    }
    internal val `lambda$_595591303`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.SelectAll,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
        )
        Spacer(Modifier.width(5.dp))
        Text("Sélectionner")
    }
    /**
     * These two take no RowScope receiver, so they fit plain composable slots that are not laid
     * out as a row.
     */
    internal val `lambda$2026858206`: @Composable () -> Unit = {
        Text("Sélectionner le texte")
    }
    internal val `lambda$1007340857`: @Composable () -> Unit = {
        Text("Message complet")
    }
    internal val `lambda$_1418464105`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(5.dp))
        Text("Copier tout")
    }
    internal val `lambda$_1852969703`: @Composable RowScope.() -> Unit = {
        Text("Fermer")
    }
    /**
     * This uses the same icon, spacer and label layout as the copy-all buttons, with a 15dp icon
     * instead of 16dp.
     */
    internal val `lambda$1793226166`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
        )
        Spacer(Modifier.width(5.dp))
        Text("Copier ce bloc")
    }
    internal val `lambda$_1824487317`: @Composable RowScope.() -> Unit = {
        Text("Télécharger / ouvrir")
    }
    internal val `lambda$_378667948`: @Composable RowScope.() -> Unit = {
        Text("Copier le lien")
    }
    internal val `lambda$_2035776205`: @Composable RowScope.() -> Unit = {
        Text("Partager le fichier…")
    }
    internal val `lambda$602082834`: @Composable RowScope.() -> Unit = {
        Text("Envoyer directement")
    }
    internal val `lambda$_248253882`: @Composable RowScope.() -> Unit = {
        Text("Fermer")
    }
    internal val `lambda$108092410`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ouvrir",
            color = Color.White,
        )
    }
    internal val `lambda$68567424`: @Composable RowScope.() -> Unit = {
        Text("Actions")
    }
    internal val `lambda$_1082838920`: @Composable RowScope.() -> Unit = {
        Text("Copier")
    }
    internal val `lambda$1158222895`: @Composable RowScope.() -> Unit = {
        Text("Partager")
    }
    internal val `lambda$_601136976`: @Composable RowScope.() -> Unit = {
        Text("Envoyer directement")
    }
    internal val `lambda$_2061409923`: @Composable RowScope.() -> Unit = {
        Text("Fermer")
    }
}
