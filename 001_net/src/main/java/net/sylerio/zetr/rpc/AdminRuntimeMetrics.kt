/*
 * Serializable data class holding three Long runtime counters for admin reporting.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminRuntimeMetrics(
    val activeSessions: Long,
    val inMemoryCacheSize: Long,
    val channelCount: Long,
)
