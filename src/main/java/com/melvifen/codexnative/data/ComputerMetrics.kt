package com.melvifen.codexnative.data

/**
 * Each numeric reading is nullable and may be absent; nodeClientsState is always required.
 */
data class ComputerMetrics(
    val cpuPercent: Double?,
    val ramPercent: Double?,
    val diskFreeBytes: Long?,
    val uptimeSeconds: Long?,
    val nodeClients: Int?,
    val nodeClientsState: String
)
