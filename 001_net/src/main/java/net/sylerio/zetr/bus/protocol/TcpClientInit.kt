/*
 * Groups a chosen profile version, the offered versions, two node IDs, a public key value, a nonce
 * and a signature into one serializable message.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
internal data class TcpClientInit(
    @Unsigned
    val profileVersion: Int,
    val offeredProfileVersions: List<Int>,
    val initiatorNodeId: NodeId,
    val responderNodeId: NodeId,
    val clientDhPublic: BinaryData,
    val nonceA: BinaryData,
    val signatureA: BinaryData,
)
