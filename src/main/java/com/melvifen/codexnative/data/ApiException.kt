/*
 * Exception for a failed API reply, keeping the HTTP status and the reply's optional code.
 */
package com.melvifen.codexnative.data

import java.io.IOException

internal class ApiException(
    val status: Int,
    val apiCode: String?,
    message: String
) : IOException(message)
