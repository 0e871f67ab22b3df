/*
 * Progress record of a file transfer: its state, total size, bytes received so far and an optional
 * error text.
 */
package com.melvifen.codexnative.data

data class ComputerTransfer(
    val id: String,
    val filename: String,
    val state: String,
    val size: Long,
    val bytesReceived: Long,
    val error: String?
)
