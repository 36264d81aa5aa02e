/*
 * Serializable record holding an attachment's binary id and encryption key, both encoded through
 * BinaryDataSerializer, plus its size and chunk layout.
 */
package selnero

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * When chunkSize is omitted it defaults to 256 * 1024 = 262144.
 */
@Serializable
data class AttachmentRef(
    @Serializable(with = BinaryDataSerializer::class)
    val attachmentId: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val encryptionKey: BinaryData,
    val size: Long,
    val chunkCount: Int,
    val chunkSize: Int = 256 * 1024,
)
