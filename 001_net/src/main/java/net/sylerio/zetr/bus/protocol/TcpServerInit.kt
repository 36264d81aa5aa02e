/*
 * Serializable server reply holding the selected unsigned profile version, the responder node ID,
 * serverDhPublic, nonceB and signatureB.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
internal data class TcpServerInit(
    @Unsigned val selectedProfileVersion: Int,
    val responderNodeId: NodeId,
    val serverDhPublic: BinaryData,
    val nonceB: BinaryData,
    val signatureB: BinaryData,
)
