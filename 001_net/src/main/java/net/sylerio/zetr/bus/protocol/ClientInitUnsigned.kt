/*
 * Holds ClientInit's fields without signatureA; being private, it can only be used from within
 * this file.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
private data class ClientInitUnsigned(
    @Unsigned val profileVersion: Int,
    val initiatorNodeId: NodeId,
    val responderNodeId: NodeId,
    val clientDhPublic: BinaryData,
    val nonceA: BinaryData,
)
