/*
 * Describes an attachment held elsewhere, reachable through its url, with name, MIME type and
 * size.
 */
package com.melvifen.codexnative.data

data class RemoteAttachment(
    val id: String,
    val name: String,
    val mime: String,
    val size: Long,
    val url: String,
)
