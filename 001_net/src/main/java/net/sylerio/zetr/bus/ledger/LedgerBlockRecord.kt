/*
 * One ledger block as a kotlinx-serializable record; the byte fields use BinaryDataSerializer, and
 * the two ports carry bipack's @Fixed.
 */
package net.sylerio.zetr.bus.ledger

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Fixed
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.ChannelId
import net.sylerio.zetr.bus.protocol.ProducerId

/**
 * Both ports default to 0u, so a record built without them still serializes; every other field has
 * no default and must be supplied.
 */
@Serializable
data class LedgerBlockRecord(
    val blockId: BlockId,
    val channelId: ChannelId,
    val producerId: ProducerId,
    val producerSeq: Long,
    @Serializable(BinaryDataSerializer::class) val messageId: BinaryData,
    @Fixed val fromPort: UShort = 0u,
    @Fixed val port: UShort = 0u,
    @Serializable(BinaryDataSerializer::class) val payloadHash: BinaryData,
    @Serializable(BinaryDataSerializer::class) val payload: BinaryData,
    val createdAtMs: Long,
)
