package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Inner TCP session frame.
 */
@Serializable
private data class TcpSessionFrame(
    val msgType: MessageType,
    val body: BinaryData,
    val seqNo: Long,
)
