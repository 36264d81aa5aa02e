package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * RPC request for a single chunk of an attachment.
 */
@Serializable
data class AttachmentChunkDownloadRequest(
    @Serializable(with = BinaryDataSerializer::class)
    val attachmentId: BinaryData,
    val chunkIndex: Int
)
