/*
 * Request to upload a block: the id, the payload and every recipient id are BinaryData encoded
 * through BinaryDataSerializer. For recipientIds, the annotation sits on the list's type argument,
 * so each element is encoded that way.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Serializable
data class PullBlockUploadRequest(
    @Serializable(with = BinaryDataSerializer::class)
    val blockId: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData,
    val recipientIds: List<@Serializable(with = BinaryDataSerializer::class) BinaryData>,
    val ttlMs: Long
)
