package net.sylerio.zetr.bus.protocol

/**
 * File-private: only code in this file can construct or read it.
 */
private data class InboundRotationPending(
    val oldKeyId: BinaryData,
    val nonce: BinaryData,
    val candidateKey: BinaryData,
    val candidateKeyId: BinaryData,
    val createdAtSec: Long,
)
