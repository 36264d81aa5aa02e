package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * RPC result containing the encrypted data of an attachment chunk.
 */
@Serializable
data class AttachmentChunkDownloadResult(
    @Serializable(with = BinaryDataSerializer::class)
    val encryptedData: BinaryData?
)
