/*
 * Carries one snapshot of host load: CPU and RAM percentages, memory use, network rates, uptime
 * and a health value.
 */
package com.melvifen.codexnative.data

/**
 * Every field has a default, so SystemMetrics() with no arguments yields an all-zero snapshot.
 */
data class SystemMetrics(
    val cpuPercent: Double = 0.0,
    val ramPercent: Double = 0.0,
    val usedMemory: Long = 0,
    val totalMemory: Long = 0,
    val receiveRate: Long = 0,
    val transmitRate: Long = 0,
    val uptimeSeconds: Long = 0,
    val sampledAt: String = "",
    val health: VpsHealth = VpsHealth(),
)
