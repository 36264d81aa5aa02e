/*
 * Serializable envelope carrying a message type, a sequence number and a custom-serialized binary
 * body.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
internal data class SessionFrame(
    val msgType: MessageType,
    @Serializable(with = BinaryDataSerializer::class)
    val body: BinaryData,
    val seqNo: Long,
)
