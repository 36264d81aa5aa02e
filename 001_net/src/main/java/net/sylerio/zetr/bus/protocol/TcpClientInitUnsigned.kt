/*
 * Serializable handshake record holding an unsigned profile version, offered versions, initiator
 * and responder node IDs, clientDhPublic and nonceA.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Private, so only code in this file can construct or serialize it.
 */
@Serializable
private data class TcpClientInitUnsigned(
    @Unsigned val profileVersion: Int,
    val offeredProfileVersions: List<Int>,
    val initiatorNodeId: NodeId,
    val responderNodeId: NodeId,
    val clientDhPublic: BinaryData,
    val nonceA: BinaryData,
)
