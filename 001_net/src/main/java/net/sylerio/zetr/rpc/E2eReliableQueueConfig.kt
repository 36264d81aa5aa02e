/*
 * Serializable queue settings, defaulting to enabled, a 1,000 ms flush interval, batches of 64 and
 * 3 retries.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class E2eReliableQueueConfig(
    val enabled: Boolean = true,
    val flushIntervalMs: Long = 1_000,
    @Unsigned val maxFlushBatch: Int = 64,
    @Unsigned val maxRetryCount: Int = 3,
)
