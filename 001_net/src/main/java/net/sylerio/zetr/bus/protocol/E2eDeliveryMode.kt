package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/** How a protected block reaches a recipient's routes. */
@Serializable
enum class E2eDeliveryMode {
    /** One route at a time, falling back to the next on failure. */
    PREFERRED_WITH_FALLBACK,
    /** Every route at once. */
    FANOUT_ALL,
}
