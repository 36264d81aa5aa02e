package net.sylerio.zetr.bus.protocol

/**
 * Private to this file, so nothing outside it can create one.
 */
private data class CompletedInboundRotation(
    val oldKeyId: BinaryData,
    val nonce: BinaryData,
    val candidateKeyId: BinaryData,
    val completedAtSec: Long,
)
