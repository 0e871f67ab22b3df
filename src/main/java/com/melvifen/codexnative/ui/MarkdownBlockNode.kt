package com.melvifen.codexnative.ui

/**
 * Sealed, so a when over these nodes can be exhaustive, and a new variant needs a
 * branch in each such when.
 */
internal sealed interface MarkdownBlockNode {
    data class Heading(val level: Int, val text: String) : MarkdownBlockNode
    data class Paragraph(val text: String) : MarkdownBlockNode
    data class Quote(val text: String) : MarkdownBlockNode
    data class ListItem(val marker: String, val text: String) : MarkdownBlockNode
    data class Code(val language: String, val code: String) : MarkdownBlockNode
    data object Divider : MarkdownBlockNode
    data class Artifact(val label: String, val url: String) : MarkdownBlockNode
    data class Image(val alt: String, val url: String) : MarkdownBlockNode
    data class Video(val label: String, val url: String) : MarkdownBlockNode
    data class Callout(val value: MessageCallout) : MarkdownBlockNode
}
