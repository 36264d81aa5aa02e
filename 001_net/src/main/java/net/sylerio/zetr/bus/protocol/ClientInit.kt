/*
 * Serializable handshake message from the initiator: the same fields as ClientInitUnsigned plus
 * signatureA, with profileVersion marked @Unsigned for encoding.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
internal data class ClientInit(
    @Unsigned val profileVersion: Int,
    val initiatorNodeId: NodeId,
    val responderNodeId: NodeId,
    val clientDhPublic: BinaryData,
    val nonceA: BinaryData,
    val signatureA: BinaryData,
)
