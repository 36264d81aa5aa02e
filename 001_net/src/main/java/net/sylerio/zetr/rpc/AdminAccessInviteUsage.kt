package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

/** ONE_TIME invites are used up by their first redemption; REUSABLE ones until they expire. */
@Serializable
enum class AdminAccessInviteUsage {
    ONE_TIME,
    REUSABLE,
}
