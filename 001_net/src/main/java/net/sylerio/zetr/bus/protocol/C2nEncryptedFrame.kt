package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Payload is encoded with BinaryDataSerializer.
 */
@Serializable
internal data class C2nEncryptedFrame(
    val seqNo: Long,
    val frameType: C2nFrameType,
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData,
)
