/*
 * Holds an attachment's id, name and uri, plus optional type, preview and size, which default to
 * null.
 */
package com.melvifen.codexnative.ui

data class RichAttachment(
    val id: String,
    val name: String,
    val uri: String,
    val mimeType: String? = null,
    val previewUri: String? = null,
    val sizeBytes: Long? = null,
)
