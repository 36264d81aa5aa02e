/*
 * Serializable record of one node's membership advertisement: identity, signing and encryption
 * public keys, incarnation, state, update time in seconds and endpoints.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.NodeEndpoint
import net.sylerio.zetr.bus.protocol.NodeId

/**
 * Capabilities defaults to null, so decoded input may omit it.
 */
@Serializable
data class NodeMembershipAdvertisementUnsigned(
    val nodeId: NodeId,
    val signingPublicKey: BinaryData,
    val encryptionPublicKey: BinaryData,
    val incarnation: Long,
    val state: NodeAdvertisementState,
    val updatedAtSec: Long,
    val endpoints: List<NodeEndpoint>,
    val capabilities: BinaryData? = null,
)
