/*
 * Six callout kinds; each MessageCalloutRule ties its prefix list to one.
 */
package com.melvifen.codexnative.ui

internal enum class MessageCalloutKind {
    Danger,
    Important,
    Warning,
    Target,
    Success,
    Info,
}
