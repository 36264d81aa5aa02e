package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.EntitlementId
import net.sylerio.zetr.bus.protocol.PrincipalId

/** Admin-facing access history item. */
@Serializable
data class AdminAccessHistoryItem(
    val principalId: PrincipalId,
    val recordId: EntitlementId,
    val tier: RightsTier,
    val version: Long,
    val changedBy: PrincipalId,
    val issuerId: PrincipalId,
    val issuedAtSec: Long
)
