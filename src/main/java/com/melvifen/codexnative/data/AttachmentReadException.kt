/*
 * IOException for an attachment that could not be read, with an optional cause.
 */
package com.melvifen.codexnative.data

import java.io.IOException

class AttachmentReadException(
    message: String,
    cause: Throwable? = null
) : IOException(message, cause)
