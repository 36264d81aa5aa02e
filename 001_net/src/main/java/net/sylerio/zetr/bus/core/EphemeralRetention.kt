/*
 * Serializable retention timings in milliseconds; the minimum hold defaults to zero and early
 * deletion defaults to enabled.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
data class EphemeralRetention(
    val ttlMs: Long,
    val minHoldMs: Long = 0L,
    val allowEarlyDeleteOnPropagationComplete: Boolean = true
)
