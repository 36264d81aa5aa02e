/*
 * Serializable value pairing a consumer ID with its cursor vector.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ReplicatedSharedCursor(
    val consumerId: ConsumerId,
    val cursor: CursorVector,
)
