/*
 * Serializable, file-private record of a client init plus the server's node ID, DH public value
 * and nonce.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
private data class TranscriptSeed(
    val initA: ClientInit,
    val serverNodeId: NodeId,
    val serverDhPublic: BinaryData,
    val nonceB: BinaryData,
)
