/*
 * Describes one tier's allowed operations, size and rate limits and retention flags as a
 * serializable value, and the init block rejects any construction whose limits are out of range.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class TierRights(
    val allowedOperations: Set<RightToken>,
    val maxPayloadBytes: Long,
    val maxStoredBytes: Long? = null,
    @Unsigned
    val maxRecipients: Int,
    val requestsPerSecond: Long,
    val ingressBytesPerSecond: Long,
    val allowDurableRetention: Boolean,
    val allowArchiveRetention: Boolean,
) {
    init {
        require(maxPayloadBytes > 0) { "maxPayloadBytes must be > 0" }
        // A null storage cap passes this check and only a set cap must be positive, so 0 throws
        // IllegalArgumentException.
        require(maxStoredBytes == null || maxStoredBytes > 0) { "maxStoredBytes must be null or > 0" }
        require(maxRecipients > 0) { "maxRecipients must be > 0" }
        require(requestsPerSecond > 0) { "requestsPerSecond must be > 0" }
        require(ingressBytesPerSecond > 0) { "ingressBytesPerSecond must be > 0" }
    }
}
