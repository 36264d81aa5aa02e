package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

/** Access tier of a principal, from no access to full (admin) access. */
@Serializable
enum class RightsTier {
    NONE,
    USER,
    ADMIN,
}
