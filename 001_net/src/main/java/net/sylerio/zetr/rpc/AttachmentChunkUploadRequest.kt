package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * RPC request for uploading a chunk of encrypted attachment data.
 */
@Serializable
data class AttachmentChunkUploadRequest(
    @Serializable(with = BinaryDataSerializer::class)
    val attachmentId: BinaryData,
    val chunkIndex: Int,
    val totalChunks: Int,
    @Serializable(with = BinaryDataSerializer::class)
    val encryptedData: BinaryData
)
