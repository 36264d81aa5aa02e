package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * File-private, so only this file builds it; payload is encoded with BinaryDataSerializer.
 */
@Serializable
private data class C2nEncryptedFrame(
    val seqNo: Long,
    val frameType: C2nFrameType,
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData,
)
