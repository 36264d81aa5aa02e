/*
 * Serializable batch wrapping a list of membership advertisements.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
data class NodeMembershipDelta(val advertisements: List<NodeMembershipAdvertisement>)
