package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/** Type of an encrypted C2n frame; tells how its payload is packed. */
@Serializable
enum class C2nFrameType {
    HANDSHAKE_FINISHED,
    PUBLISH,
    PUBLISH_ACK,
    COMMIT,
    COMMIT_ACK,
    DELIVER,
    PING,
    PONG,
    ERROR,
}
