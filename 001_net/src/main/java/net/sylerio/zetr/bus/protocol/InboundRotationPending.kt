package net.sylerio.zetr.bus.protocol

/**
 * Internal: only code in this module can construct or read it.
 */
internal data class InboundRotationPending(
    val oldKeyId: BinaryData,
    val nonce: BinaryData,
    val candidateKey: BinaryData,
    val candidateKeyId: BinaryData,
    val createdAtSec: Long,
)
