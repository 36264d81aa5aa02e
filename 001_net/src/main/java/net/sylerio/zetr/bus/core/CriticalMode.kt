package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

/** Admission rule for non-critical sends while storage is critical. */
@Serializable
enum class CriticalMode {
    REJECT_ALL_NEW,
}
