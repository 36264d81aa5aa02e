package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/** Error codes sent on the wire; [retryable] tells whether the same request may succeed later. */
@Serializable
enum class WireErrorCode(val retryable: Boolean) {
    PEER_UNAVAILABLE(true),
    PROTOCOL_ERROR(false),
}
