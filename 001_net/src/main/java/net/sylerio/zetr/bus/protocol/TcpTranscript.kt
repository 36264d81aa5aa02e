package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Internal handshake transcript value.
 */
@Serializable
private data class TcpTranscript(
    val initA: TcpClientInit,
    val initB: TcpServerInit,
)
