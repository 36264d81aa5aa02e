/*
 * Serializable reply stating whether the node targetNodeId names is reachable.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ProbeAck(
    val targetNodeId: NodeId,
    val reachable: Boolean,
)
