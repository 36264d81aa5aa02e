package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Fanout cursor entry of a consumer, for replication.
 */
@Serializable
data class ReplicatedFanoutCursor(
    val consumerId: ConsumerId,
    @Serializable(BinaryDataSerializer::class)
    val endpointId: BinaryData,
    val cursor: CursorVector,
)
