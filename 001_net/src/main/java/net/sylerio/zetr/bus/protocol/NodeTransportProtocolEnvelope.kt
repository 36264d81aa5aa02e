/*
 * Pairs a bus message with its binary payload in one serializable envelope, encoding the payload
 * through BinaryDataSerializer.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
internal data class NodeTransportProtocolEnvelope(
    val message: BusMessage,
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData,
)
