package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/** Cipher suite of an [E2eEnvelope]. */
@Serializable
enum class E2eCipherProfile {
    SYMMETRIC_BLAKE2B_V1,
}
