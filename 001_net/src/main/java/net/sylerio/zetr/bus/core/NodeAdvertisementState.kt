package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

/** State a node advertises for itself. */
@Serializable
enum class NodeAdvertisementState {
    ACTIVE,
    DRAINING,
    LEFT,
}
