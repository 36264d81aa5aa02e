package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/** A self-store head either points at a live blob or is a tombstone. */
@Serializable
enum class SelfStoredHeadState {
    ACTIVE,
    DELETED,
}
