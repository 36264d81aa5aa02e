/*
 * Serializable record of one stored block with its channel, producer, sequence, message ID,
 * payload, payload hash and creation time.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ReplicatedStoredBlock(
    val blockId: BlockId,
    val channelId: ChannelId,
    val producerId: ProducerId,
    val producerSeq: Long,
    val messageId: BinaryData,
    val fromPort: UShort = 0u,
    val port: UShort = 0u,
    val payload: BinaryData,
    val payloadHash: BinaryData,
    val createdAtMs: Long,
)
