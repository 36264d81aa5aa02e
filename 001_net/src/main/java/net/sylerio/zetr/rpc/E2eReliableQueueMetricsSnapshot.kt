/*
 * Serializable point-in-time counters of queue outcomes, each a Long; lastFailureReason stays null
 * unless a failure reason is given.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class E2eReliableQueueMetricsSnapshot(
    val queuedCount: Long,
    val quarantinedCount: Long,
    val flushSuccessCount: Long,
    val flushFailureCount: Long,
    val droppedCount: Long,
    val lastFailureReason: String? = null,
)
