package net.sylerio.zetr.bus.protocol

/**
 * Internal to this module, so nothing outside it can create one.
 */
internal data class CompletedInboundRotation(
    val oldKeyId: BinaryData,
    val nonce: BinaryData,
    val candidateKeyId: BinaryData,
    val completedAtSec: Long,
)
