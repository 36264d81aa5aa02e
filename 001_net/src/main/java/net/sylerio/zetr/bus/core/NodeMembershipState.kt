package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

/** Membership state of a node as recorded by the cluster. */
@Serializable
enum class NodeMembershipState {
    ACTIVE,
    DRAINING,
    LEFT,
}
