package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

/** How long delivered blocks are kept; see [DeliveryRetentionPolicy]. */
@Serializable
enum class RetentionClass {
    EPHEMERAL,
    DURABLE,
    ARCHIVE,
}
