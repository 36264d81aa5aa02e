package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Represents a request to publish a message to a specific channel.
 *
 * It includes identifiers for both the producer and channel, a producer sequence number,
 * and a hash of the payload.
 *
 * @property channelId The unique identifier of the channel to which the message should be published.
 * @property producerId The unique identifier of the producer sending the message.
 * @property producerSeq The sequence number of the message from the producer.
 * @property payloadHash A hash of the message payload.
 */
@Serializable
data class PublishRequest(
    val channelId: ChannelId,
    val producerId: ProducerId,
    val producerSeq: Long,
    val payloadHash: BinaryData,
)
