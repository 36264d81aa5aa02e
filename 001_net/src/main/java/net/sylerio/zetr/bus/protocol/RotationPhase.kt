package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/** Where an outbound session-key rotation stands. */
@Serializable
enum class RotationPhase {
    WAITING_FOR_ACK,
    WAITING_FOR_CONFIRM,
}
