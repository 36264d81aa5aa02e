/*
 * Serializable holder for a list of node membership records, in the order given.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.NodeMembershipRecord

@Serializable
data class AdminMembershipGetResult(
    val records: List<NodeMembershipRecord>,
)
