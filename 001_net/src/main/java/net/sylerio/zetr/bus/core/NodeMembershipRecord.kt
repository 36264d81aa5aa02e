package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.NodeEndpoint
import net.sylerio.zetr.bus.protocol.NodeId

/**
 * One membership record for a single physical node.
 *
 * Holds the node identity ([nodeId], keys) together with its mutable state
 * ([incarnation], [state], [updatedAtSec], [endpoints], [capabilities]).
 */
 @Serializable
 data class NodeMembershipRecord(
    /** Node identity. */
    val nodeId: NodeId,

    /** Node signing public key. */
    val signingPublicKey: BinaryData,

    /** Node encryption public key. */
    val encryptionPublicKey: BinaryData,

    /** Restart/update epoch. */
    val incarnation: Long,

    /** Node membership state. */
    val state: NodeMembershipState,

    /** Epoch second of the last update. */
    val updatedAtSec: Long,

    /** Network endpoints this node can be reached at. */
    val endpoints: List<NodeEndpoint>,

    /** Optional opaque per-node metadata. */
    val capabilities: BinaryData? = null,
)
