package com.melvifen.codexnative.ui

/**
 * Several prefixes share one kind, label and icon.
 */
internal data class MessageCalloutRule(
    val prefixes: List<String>,
    val kind: MessageCalloutKind,
    val label: String,
    val icon: String,
)
