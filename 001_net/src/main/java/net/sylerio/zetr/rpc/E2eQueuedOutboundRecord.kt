/*
 * Serializable record, internal to its module, with the same fields and defaults as the queued
 * outbound block.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Of these fields, only retryCount carries the Unsigned annotation.
 */
@Serializable
internal data class E2eQueuedOutboundRecord(
    val block: net.sylerio.zetr.bus.protocol.ClientBlock,
    val enqueuedAtMs: Long,
    @Unsigned val retryCount: Int = 0,
    val lastFailureAtMs: Long? = null,
    val lastFailureReason: String? = null,
)
