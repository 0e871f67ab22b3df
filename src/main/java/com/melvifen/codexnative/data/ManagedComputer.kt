/*
 * Holds one computer's state as data: identity, group, online and screen flags with timestamps,
 * optional metrics and its transfers.
 */
package com.melvifen.codexnative.data

data class ManagedComputer(
    val id: String,
    val name: String,
    val group: String,
    val online: Boolean,
    val lastSeenAt: String?,
    val screenEnabled: Boolean,
    val screenUpdatedAt: String?,
    val metrics: ComputerMetrics?,
    val transfers: List<ComputerTransfer>,
    val meshManaged: Boolean = false,
)
