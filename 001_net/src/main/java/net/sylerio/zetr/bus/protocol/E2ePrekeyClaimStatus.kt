package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/** State of one prekey claim. */
@Serializable
enum class E2ePrekeyClaimStatus {
    CLAIMED,
    CONSUMED,
    RELEASED,
}
