/*
 * Describes one attached file by Uri, name, MIME type and size.
 */
package com.melvifen.codexnative.data

import android.net.Uri

data class LocalAttachment(
    val uri: Uri,
    val name: String,
    val mime: String,
    val size: Long,
    val screenshot: Boolean = false
)
