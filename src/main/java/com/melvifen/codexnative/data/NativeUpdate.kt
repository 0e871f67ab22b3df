/*
 * Describes an available update by version, size, SHA-256 digest and download url.
 */
package com.melvifen.codexnative.data

data class NativeUpdate(
    val versionCode: Int,
    val versionName: String,
    val size: Long,
    val sha256: String,
    val url: String,
)
