/*
 * Holds durable limits in milliseconds; DeliveryRetentionPolicy checks their ranges, not this
 * class.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
public data class DurableRetention(
    val maxRetentionMs: Long,
    val ackGraceMs: Long = 0L,
)
