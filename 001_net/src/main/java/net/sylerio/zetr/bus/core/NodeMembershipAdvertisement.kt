/*
 * Serializable pair of an unsigned membership advertisement and a separate signature field held as
 * BinaryData.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData

@Serializable
data class NodeMembershipAdvertisement(
    val unsigned: NodeMembershipAdvertisementUnsigned,
    val signature: BinaryData,
)
