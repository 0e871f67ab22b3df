/*
 * Turns one chat message into a Compose bubble: parseMarkdown splits the text into block nodes,
 * and MessageBubble draws each one through MarkdownBlock, which uses inlineMarkdown for bold,
 * inline code and links inside a block. Paragraphs and quotes that open with a callout prefix
 * become coloured callouts, and whole-line images, videos and links become media rows or artifact
 * rows. Attachments get a badge from attachmentKind and an optional image preview. Three pieces of
 * state, each tied to the message id, decide which of three dialogs is open: text, attachment
 * actions or link actions. Each dialog closes by setting its state back to null.
 */
package com.melvifen.codexnative.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.melvifen.codexnative.data.ChatMessage
import com.melvifen.codexnative.data.Engines

/** Messages longer than this show a cut version and "Afficher la suite du message". */
private const val LongMessageChars = 6_000

/**
 * Rules are tried in list order and the first matching prefix wins. Within a rule, "⚠️" comes
 * before "⚠" so that the emoji's trailing variation selector is removed along with it instead of
 * being left at the start of the body.
 */
private val calloutRules = listOf(
    MessageCalloutRule(listOf("[!DANGER]", "[!CAUTION]", "⛔", "🛑"), MessageCalloutKind.Danger, "Danger", "⛔"),
    MessageCalloutRule(listOf("[!IMPORTANT]", "❗"), MessageCalloutKind.Important, "Important", "❗"),
    MessageCalloutRule(listOf("[!WARNING]", "⚠️", "⚠"), MessageCalloutKind.Warning, "Attention", "⚠️"),
    MessageCalloutRule(listOf("[!TARGET]", "🎯"), MessageCalloutKind.Target, "Objectif", "🎯"),
    MessageCalloutRule(listOf("[!SUCCESS]", "✅"), MessageCalloutKind.Success, "Réussi", "✅"),
    MessageCalloutRule(listOf("[!INFO]", "[!NOTE]", "[!TIP]", "ℹ️"), MessageCalloutKind.Info, "Info", "ℹ️"),
)

/** A block whose text starts with one of the rules' prefixes becomes that callout. */
private fun calloutOf(text: String): MessageCallout? {
    // Leading whitespace is dropped so that an indented "  [!NOTE]" still counts as a callout.
    val trimmed = text.trimStart()
    for (rule in calloutRules) for (prefix in rule.prefixes) {
        // The match ignores case, so "[!note]" and "[!Warning]" also match.
        if (trimmed.startsWith(prefix, ignoreCase = true)) {
            // The body is the rest of the text with spaces and colons stripped from its start and
            // then trimmed. For example "[!WARNING]: Disk full" gives "Disk full", and
            // "[!NOTE]\ntext" from a two-line quote gives "text".
            return MessageCallout(rule.kind, rule.label, rule.icon, trimmed.substring(prefix.length).trimStart(' ', ':').trim())
        }
    }
    // Null means the caller keeps the block as a plain paragraph or quote.
    return null
}

/**
 * Matches an opening or closing fence with an optional language made of word characters, +, #, .
 * or -. For example "```c++" captures "c++" and a bare "```" captures "".
 */
private val fenceLine = Regex("^```\\s*([\\w+#.-]*)\\s*$")
/**
 * Needs one to six hashes and then whitespace, so "#title" and "####### x" stay paragraph text.
 */
private val headingLine = Regex("^(#{1,6})\\s+(.*)$")
/**
 * The marker is -, *, + or digits followed by "." or ")". For example "2) buy milk" gives the
 * marker "2)".
 */
private val listLine = Regex("^([-*+]|\\d+[.)])\\s+(.*)$")
/**
 * Three or more of the same character, optionally spaced, such as "---" or "* * *". The
 * backreference rejects mixed runs like "-*-".
 */
private val dividerLine = Regex("^([-*_])(\\s*\\1){2,}$")
/**
 * Only a line that is nothing but ![alt](url) counts, and the url may not contain spaces or ")".
 */
private val imageLine = Regex("^!\\[([^\\]]*)]\\(([^)\\s]+)\\)$")
/**
 * A line that is nothing but [label](url) becomes an artifact row. Links that sit inside other
 * text stay inline.
 */
private val linkLine = Regex("^\\[([^\\]]+)]\\(([^)\\s]+)\\)$")
/**
 * The extension must end the path, optionally followed by a query string. For example
 * "clip.MP4?t=3" matches.
 */
private val videoPath = Regex("\\.(mp4|webm|mov|m4v)(\\?.*)?$", RegexOption.IGNORE_CASE)
private val inlineToken = Regex("\\*\\*(.+?)\\*\\*|`([^`]+)`|\\[([^\\]]+)]\\(([^)\\s]+)\\)|(https?://[^\\s)]+)")

/** Splits a message into markdown blocks; paragraphs and quotes may turn into callouts. */
internal fun parseMarkdown(text: String): List<MarkdownBlockNode> {
    // Lines are gathered into the paragraph or quote buffer, and each buffer becomes a block only
    // when flush runs.
    val blocks = mutableListOf<MarkdownBlockNode>()
    val paragraph = mutableListOf<String>()
    val quote = mutableListOf<String>()
    // Emits the paragraph before the quote. Each body is first offered to calloutOf, so both kinds
    // of block can become callouts.
    fun flush() {
        if (paragraph.isNotEmpty()) {
            val body = paragraph.joinToString("\n")
            blocks += calloutOf(body)?.let { MarkdownBlockNode.Callout(it) } ?: MarkdownBlockNode.Paragraph(body)
            paragraph.clear()
        }
        if (quote.isNotEmpty()) {
            val body = quote.joinToString("\n")
            blocks += calloutOf(body)?.let { MarkdownBlockNode.Callout(it) } ?: MarkdownBlockNode.Quote(body)
            quote.clear()
        }
    }
    // Each line is trimmed before matching, so indentation is lost everywhere except inside code
    // fences.
    val lines = text.lines()
    var index = 0
    while (index < lines.size) {
        val line = lines[index].trim()
        val fence = fenceLine.find(line)
        val heading = headingLine.find(line)
        val item = listLine.find(line)
        val image = imageLine.find(line)
        val link = linkLine.find(line)
        // Branch order matters: "* * *" also matches listLine, but the divider test comes first,
        // so it becomes a Divider.
        when {
            fence != null -> {
                flush()
                val code = mutableListOf<String>()
                // Code lines are kept untrimmed until a line whose trimmed text starts with ```.
                // With no closing fence, every remaining line becomes code. The closing fence line
                // itself is skipped by the index++ at the end of the loop.
                index++
                while (index < lines.size && !lines[index].trim().startsWith("```")) code += lines[index++]
                blocks += MarkdownBlockNode.Code(fence.groupValues[1], code.joinToString("\n"))
            }
            // A blank line ends any open paragraph or quote.
            line.isEmpty() -> flush()
            line.startsWith(">") -> {
                // Flushing the paragraph first keeps it ahead of the quote that follows it.
                if (paragraph.isNotEmpty()) flush()
                // A lone ">" adds an empty line to the quote.
                quote += line.removePrefix(">").trimStart()
            }
            dividerLine.matches(line) -> { flush(); blocks += MarkdownBlockNode.Divider }
            heading != null -> { flush(); blocks += MarkdownBlockNode.Heading(heading.groupValues[1].length, heading.groupValues[2]) }
            // Each list line is its own block, and a flush runs before it, so items never merge
            // into a surrounding paragraph.
            item != null -> { flush(); blocks += MarkdownBlockNode.ListItem(item.groupValues[1], item.groupValues[2]) }
            image != null -> {
                flush()
                val (alt, url) = image.destructured
                // A video extension turns an image line into a video block, whose label falls back
                // to the url when the alt text is blank.
                blocks += if (videoPath.containsMatchIn(url)) MarkdownBlockNode.Video(alt.ifBlank { url }, url) else MarkdownBlockNode.Image(alt, url)
            }
            link != null -> { flush(); blocks += MarkdownBlockNode.Artifact(link.groupValues[1], link.groupValues[2]) }
            else -> {
                // A plain line after a quote closes the quote and starts a new paragraph instead
                // of continuing the quote.
                if (quote.isNotEmpty()) flush()
                paragraph += line
            }
        }
        index++
    }
    // Emits whatever is still buffered at the end of the text.
    flush()
    return blocks
}

/** The badge kind of an attachment, from its mime type or file name. */
internal fun attachmentKind(mime: String?, name: String): AttachmentKind = when {
    mime?.startsWith("image/") == true -> AttachmentKind.Image
    mime == "application/pdf" || name.endsWith(".pdf", ignoreCase = true) -> AttachmentKind.Pdf
    mime?.startsWith("video/") == true || videoPath.containsMatchIn(name) -> AttachmentKind.Video
    mime?.contains("spreadsheet") == true || Regex("\\.(xlsx?|csv|ods)$", RegexOption.IGNORE_CASE).containsMatchIn(name) -> AttachmentKind.Spreadsheet
    mime?.contains("zip") == true || Regex("\\.(zip|tar|gz|tgz|7z|rar)$", RegexOption.IGNORE_CASE).containsMatchIn(name) -> AttachmentKind.Archive
    else -> AttachmentKind.File
}

/** "#RRGGBB" or "#AARRGGBB" (or a colour name Android knows); null when absent or unreadable. */
private fun paletteColor(value: String?): Color? =
    value?.takeIf { it.isNotBlank() }?.let { runCatching { Color(android.graphics.Color.parseColor(it.trim())) }.getOrNull() }

/**
 * Fixed light background for each callout kind. The when has no else branch, so adding a kind
 * means adding a colour here before the code compiles.
 */
private fun calloutColor(kind: MessageCalloutKind): Color = when (kind) {
    MessageCalloutKind.Danger -> Color(0xFFFBE3E1)
    MessageCalloutKind.Important -> Color(0xFFEFE6FA)
    MessageCalloutKind.Warning -> Color(0xFFFFF1DB)
    MessageCalloutKind.Target -> Color(0xFFE6EEFB)
    MessageCalloutKind.Success -> Color(0xFFE3F5EE)
    MessageCalloutKind.Info -> Color(0xFFEDF1F3)
}

/**
 * Walks the token matches left to right, copying the text between them unchanged. Text inside bold
 * or code is appended as is, so nested markup is not parsed.
 */
private fun inlineMarkdown(text: String, onLink: (String) -> Unit): AnnotatedString = buildAnnotatedString {
    var last = 0
    for (match in inlineToken.findAll(text)) {
        append(text.substring(last, match.range.first))
        // Groups that did not take part in the match come back empty, which is how the when below
        // tells the token kinds apart.
        val (bold, code, label, url, bare) = match.destructured
        when {
            // The lazy match pairs the nearest markers, so "**a** and **b**" gives two bold spans.
            bold.isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(bold) }
            code.isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = Color(0x14000000))) { append(code) }
            else -> {
                // A [label](url) link uses its url as the target; a bare URL is both the target
                // and the visible text.
                val target = url.ifEmpty { bare }
                val style = TextLinkStyles(SpanStyle(color = Accent, textDecoration = TextDecoration.Underline))
                withLink(LinkAnnotation.Clickable(target, style) { onLink(target) }) { append(label.ifEmpty { bare }) }
            }
        }
        // range.last is inclusive, so the next copy starts just after the token.
        last = match.range.last + 1
    }
    append(text.substring(last))
}

/**
 * One chat message: its markdown, callouts and attachments in a bubble coloured by the message
 * style, with copy and select actions.
 */
@Composable
fun MessageBubble(
    value: ChatMessage,
    apiAbsoluteUrl: (String?) -> String,
    onOpenLink: (String) -> Unit,
    onOpenAttachment: (RichAttachment) -> Unit,
    onShareAttachment: (RichAttachment) -> Unit,
    onDirectAttachment: (RichAttachment) -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    val isUser = value.role == "user"
    val palette = RichMessagePalette(value.style.foreground, value.style.background, value.style.border)
    // Keyed on the message id, so the dialog state resets when this slot shows another message. A
    // non-null value means the text dialog is open, and the stored title records whether it was
    // opened by "show full" or by "select".
    var textDialogTitle by remember(value.id) { mutableStateOf<(@Composable () -> Unit)?>(null) }
    var attachmentActions by remember(value.id) { mutableStateOf<RichAttachment?>(null) }
    var linkActions by remember(value.id) { mutableStateOf<RichAttachment?>(null) }
    // Only the rendered markdown is shortened. The copy and select actions below still use the
    // full value.text.
    val cut = value.text.length > LongMessageChars
    // cut depends only on the text length, so keying on the text is enough. A cut inside a code
    // fence leaves the fence unclosed, and parseMarkdown then puts everything up to the "…" into
    // that code block.
    val blocks = remember(value.text) { parseMarkdown(if (cut) value.text.take(LongMessageChars) + "…" else value.text) }
    // Links starting with "/" are made absolute through apiAbsoluteUrl; any other link is passed
    // on unchanged.
    val openLink: (String) -> Unit = { link -> onOpenLink(if (link.startsWith("/")) apiAbsoluteUrl(link) else link) }
    val copy: (String) -> Unit = { clipboard.setText(AnnotatedString(it)) }
    // displayAuthor wins over the role. An unknown role is shown as its raw string.
    val author = value.displayAuthor ?: when (value.role) {
        "user" -> "Vous"
        "assistant" -> Engines.label(value.engine)
        else -> value.role
    }
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
    ) {
        Text("$author · ${formatTime(value.createdAt)}", style = MaterialTheme.typography.labelSmall, color = Muted)
        // Each style colour falls back to a default when it is missing or cannot be parsed. The
        // default background depends on whether the message is the user's.
        Surface(
            modifier = Modifier.widthIn(max = 640.dp),
            shape = RoundedCornerShape(16.dp),
            color = paletteColor(palette.background) ?: if (isUser) Color(0xFFFFE9DC) else PaperElevated,
            contentColor = paletteColor(palette.foreground) ?: Ink,
            border = BorderStroke(1.dp, paletteColor(palette.border) ?: Color(0x1F000000)),
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The last lambda opens the link actions dialog for an artifact row.
                blocks.forEach { block ->
                    MarkdownBlock(block, apiAbsoluteUrl, openLink, copy, onOpenAttachment) { linkActions = it }
                }
                // Opens the same text dialog as "select", with a different title.
                if (cut) TextButton(onClick = { textDialogTitle = RichMessageLabels.fullMessageTitle }, content = RichMessageLabels.showFullMessageButton)
                // Only image attachments get a previewUri, resolved to an absolute URL, and only
                // those show the AsyncImage preview below.
                value.attachments.forEach { remote ->
                    val kind = attachmentKind(remote.mime, remote.name)
                    val attachment = RichAttachment(
                        id = remote.id,
                        name = remote.name,
                        uri = remote.url,
                        mimeType = remote.mime,
                        previewUri = if (kind == AttachmentKind.Image) apiAbsoluteUrl(remote.url) else null,
                        sizeBytes = remote.size,
                    )
                    attachment.previewUri?.let { preview ->
                        AsyncImage(
                            model = preview,
                            contentDescription = attachment.name,
                            modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp).clickable { onOpenAttachment(attachment) },
                            contentScale = ContentScale.Fit,
                        )
                    }
                    // Tapping the row opens the attachment actions dialog instead of opening the
                    // file directly.
                    Row(
                        Modifier.fillMaxWidth().background(Color(0x0F000000), RoundedCornerShape(10.dp))
                            .clickable { attachmentActions = attachment }.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(kind.badge, fontWeight = FontWeight.Black, color = Accent, style = MaterialTheme.typography.labelSmall)
                        Spacer(Modifier.width(8.dp))
                        Text(attachment.name, Modifier.weight(1f), maxLines = 2)
                        // Adding 1023 before dividing by 1024 rounds up to a whole Ko. For example
                        // 1 byte shows 1 Ko, 1025 bytes show 2 Ko and 0 bytes show 0 Ko.
                        Text("${(remote.size + 1023) / 1024} Ko", style = MaterialTheme.typography.labelSmall, color = Muted)
                    }
                }
                Row {
                    TextButton(onClick = { copy(value.text) }, content = RichMessageLabels.copyAllButton)
                    TextButton(onClick = { textDialogTitle = RichMessageLabels.selectTextTitle }, content = RichMessageLabels.selectTextButton)
                }
            }
        }
    }
    // One dialog serves both the full-message and the select-text entries, and in both it shows
    // the untruncated text inside a SelectionContainer.
    textDialogTitle?.let { title ->
        AlertDialog(
            onDismissRequest = { textDialogTitle = null },
            title = title,
            text = {
                SelectionContainer {
                    Text(value.text, Modifier.verticalScroll(rememberScrollState()))
                }
            },
            confirmButton = { TextButton(onClick = { copy(value.text) }, content = RichMessageLabels.copyAllDialogButton) },
            dismissButton = { TextButton(onClick = { textDialogTitle = null }, content = RichMessageLabels.closeTextDialogButton) },
        )
    }
    attachmentActions?.let { attachment ->
        AlertDialog(
            onDismissRequest = { attachmentActions = null },
            title = { Text(attachment.name) },
            text = {
                Column {
                    // Each action clears the dialog state before running its callback, so the
                    // dialog closes whichever button is pressed.
                    TextButton(onClick = { attachmentActions = null; onOpenAttachment(attachment) }, content = RichMessageLabels.openAttachmentButton)
                    TextButton(onClick = { attachmentActions = null; copy(apiAbsoluteUrl(attachment.uri)) }, content = RichMessageLabels.copyAttachmentLinkButton)
                    TextButton(onClick = { attachmentActions = null; onShareAttachment(attachment) }, content = RichMessageLabels.shareAttachmentButton)
                    TextButton(onClick = { attachmentActions = null; onDirectAttachment(attachment) }, content = RichMessageLabels.sendAttachmentDirectlyButton)
                }
            },
            confirmButton = { TextButton(onClick = { attachmentActions = null }, content = RichMessageLabels.closeAttachmentActionsButton) },
        )
    }
    // There is no open button here, because tapping the artifact label already opens the link.
    linkActions?.let { artifact ->
        AlertDialog(
            onDismissRequest = { linkActions = null },
            title = { Text(artifact.name) },
            text = {
                Column {
                    TextButton(onClick = { linkActions = null; copy(apiAbsoluteUrl(artifact.uri)) }, content = RichMessageLabels.copyLinkButton)
                    TextButton(onClick = { linkActions = null; onShareAttachment(artifact) }, content = RichMessageLabels.shareLinkButton)
                    TextButton(onClick = { linkActions = null; onDirectAttachment(artifact) }, content = RichMessageLabels.sendLinkDirectlyButton)
                }
            },
            confirmButton = { TextButton(onClick = { linkActions = null }, content = RichMessageLabels.closeLinkActionsButton) },
        )
    }
}

/**
 * Draws one parsed block. Headings, paragraphs, quotes, list items and callout bodies go through
 * inlineMarkdown, so their inline links use openLink.
 */
@Composable
private fun MarkdownBlock(
    block: MarkdownBlockNode,
    apiAbsoluteUrl: (String?) -> String,
    openLink: (String) -> Unit,
    copy: (String) -> Unit,
    onOpenAttachment: (RichAttachment) -> Unit,
    onArtifactActions: (RichAttachment) -> Unit,
) {
    when (block) {
        is MarkdownBlockNode.Heading -> Text(
            inlineMarkdown(block.text, openLink),
            style = when (block.level) {
                // Levels 3 to 6 all share titleSmall.
                1 -> MaterialTheme.typography.titleLarge
                2 -> MaterialTheme.typography.titleMedium
                else -> MaterialTheme.typography.titleSmall
            },
            fontWeight = FontWeight.Bold,
        )
        is MarkdownBlockNode.Paragraph -> Text(inlineMarkdown(block.text, openLink))
        is MarkdownBlockNode.Quote -> Row {
            Box(Modifier.width(3.dp).heightIn(min = 18.dp).background(Muted.copy(alpha = 0.5f)))
            Spacer(Modifier.width(8.dp))
            Text(inlineMarkdown(block.text, openLink), color = Muted)
        }
        is MarkdownBlockNode.ListItem -> Row {
            // Numbered markers are shown as written, such as "2.", while -, * and + become "•".
            // first() cannot fail, because listLine requires a non-empty marker.
            Text(if (block.marker.first().isDigit()) block.marker else "•", Modifier.width(22.dp))
            Text(inlineMarkdown(block.text, openLink))
        }
        is MarkdownBlockNode.Code -> Surface(color = Color(0xFF1E262D), contentColor = Color(0xFFE8E4DC), shape = RoundedCornerShape(10.dp)) {
            Column(Modifier.padding(10.dp)) {
                if (block.language.isNotBlank()) Text(block.language, style = MaterialTheme.typography.labelSmall, color = Color(0xFF9AA5AD))
                // Horizontal scrolling keeps long code lines unwrapped.
                Text(block.code, Modifier.horizontalScroll(rememberScrollState()), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { copy(block.code) }, content = RichMessageLabels.copyCodeBlockButton)
            }
        }
        MarkdownBlockNode.Divider -> HorizontalDivider()
        is MarkdownBlockNode.Artifact -> {
            // The link is wrapped as a RichAttachment so that the link actions dialog can reuse
            // the attachment share and send callbacks.
            val artifact = RichAttachment(block.url, block.label, block.url)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    block.label,
                    Modifier.weight(1f).clickable { openLink(block.url) },
                    color = Accent,
                    textDecoration = TextDecoration.Underline,
                )
                TextButton(onClick = { onArtifactActions(artifact) }, content = RichMessageLabels.artifactActionsButton)
            }
        }
        is MarkdownBlockNode.Image -> Column {
            // The url is resolved through apiAbsoluteUrl so that relative image paths load.
            AsyncImage(
                model = apiAbsoluteUrl(block.url),
                contentDescription = block.alt,
                modifier = Modifier.fillMaxWidth().heightIn(max = 280.dp),
                contentScale = ContentScale.Fit,
            )
            Button(
                onClick = { onOpenAttachment(RichAttachment(block.url, block.alt.ifBlank { "image" }, block.url, "image/*", apiAbsoluteUrl(block.url))) },
                colors = ButtonDefaults.buttonColors(containerColor = Ink),
                content = RichMessageLabels.openMediaButton,
            )
        }
        is MarkdownBlockNode.Video -> Row(
            Modifier.fillMaxWidth().background(Ink, RoundedCornerShape(10.dp)).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("▶ " + block.label, Modifier.weight(1f), color = Color.White)
            Button(
                onClick = { onOpenAttachment(RichAttachment(block.url, block.label, block.url, "video/*")) },
                colors = ButtonDefaults.buttonColors(containerColor = Accent),
                content = RichMessageLabels.openMediaButton,
            )
        }
        is MarkdownBlockNode.Callout -> Surface(color = calloutColor(block.value.kind), shape = RoundedCornerShape(10.dp)) {
            Row(Modifier.fillMaxWidth().padding(10.dp)) {
                Text(block.value.icon)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(block.value.label, fontWeight = FontWeight.Bold)
                    // A bare "[!NOTE]" with nothing after it shows only the icon and label.
                    if (block.value.body.isNotBlank()) Text(inlineMarkdown(block.value.body, openLink))
                }
            }
        }
    }
}
