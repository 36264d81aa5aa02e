package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

/** Admission rule for normal sends while storage is degraded. */
@Serializable
enum class DegradedMode {
    REJECT_EPHEMERAL_FIRST,
}
