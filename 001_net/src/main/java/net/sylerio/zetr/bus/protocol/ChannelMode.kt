package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * How a managed channel hands blocks to consumers: each endpoint keeps its own cursor
 * ([ReplicatedFanoutCursor]), or the consumers share one ([ReplicatedSharedCursor]).
 */
@Serializable
enum class ChannelMode {
    FANOUT,
    SHARED,
}
