package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/** Names one of the KDF profiles of [VaultKdfProfiles]. */
@Serializable
enum class VaultKdfProfileId {
    MEDIUM,
    PARANOID,
    TESTONLY,
}
