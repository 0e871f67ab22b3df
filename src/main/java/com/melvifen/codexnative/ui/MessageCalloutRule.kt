package com.melvifen.codexnative.ui

/**
 * File-private; several prefixes share one kind, label and icon.
 */
private data class MessageCalloutRule(
    val prefixes: List<String>,
    val kind: MessageCalloutKind,
    val label: String,
    val icon: String,
)
