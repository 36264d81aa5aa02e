/*
 * Serializable record of a server handshake reply: selected profile version (written through
 * bipack's @Unsigned marker), responder node id, public key bytes and nonce.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
private data class TcpServerInitUnsigned(
    @Unsigned val selectedProfileVersion: Int,
    val responderNodeId: NodeId,
    val serverDhPublic: BinaryData,
    val nonceB: BinaryData,
)
