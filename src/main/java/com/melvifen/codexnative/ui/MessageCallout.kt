/*
 * Callout data held by MarkdownBlockNode.Callout: kind, label, icon, body text.
 */
package com.melvifen.codexnative.ui

internal data class MessageCallout(
    val kind: MessageCalloutKind,
    val label: String,
    val icon: String,
    val body: String,
)
