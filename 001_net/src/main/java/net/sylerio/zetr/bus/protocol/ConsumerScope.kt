package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/** What a committed cursor belongs to: the whole consumer, one endpoint, or one session. */
@Serializable
enum class ConsumerScope {
    CONSUMER,
    ENDPOINT,
    SESSION,
}
