/*
 * Bundles the responder's node id, DH public key, nonce and signature into one serializable
 * message.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
internal data class ServerInit(
    val responderNodeId: NodeId,
    val serverDhPublic: BinaryData,
    val nonceB: BinaryData,
    val signatureB: BinaryData,
)
