package com.melvifen.codexnative.data

/**
 * Each numeric reading is nullable and may be absent; nodeClientsState is always required.
 * The battery, disk total and temperature readings default to absent (not charging).
 */
data class ComputerMetrics(
    val cpuPercent: Double?,
    val ramPercent: Double?,
    val diskFreeBytes: Long?,
    val uptimeSeconds: Long?,
    val nodeClients: Int?,
    val nodeClientsState: String,
    val batteryPct: Int? = null,
    val batteryCharging: Boolean = false,
    val diskTotalBytes: Long? = null,
    val temperatureC: Double? = null,
)
