/*
 * Serializable request naming one attachment to delete, its id encoded through
 * BinaryDataSerializer instead of the default serializer.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Serializable
data class AttachmentDeleteRequest(
    @Serializable(with = BinaryDataSerializer::class)
    val attachmentId: BinaryData,
)
