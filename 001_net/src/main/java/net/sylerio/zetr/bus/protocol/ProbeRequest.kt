package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Request to probe a specific node.
 *
 * @property targetNodeId The unique identifier of the node to be probed.
 */
@Serializable
data class ProbeRequest(
    val targetNodeId: NodeId
)
