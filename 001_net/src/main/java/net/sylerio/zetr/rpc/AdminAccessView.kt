/*
 * Serializable view of one principal's rights tier, with optional change, issuer, time and version
 * details.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Fields with defaults are optional in kotlinx.serialization, so input that gives only principalId
 * and tier still decodes.
 */
@Serializable
data class AdminAccessView(
    val principalId: PrincipalId,
    val tier: RightsTier,
    val changedBy: PrincipalId? = null,
    val issuerId: PrincipalId? = null,
    val issuedAtSec: Long? = null,
    val version: Long? = null,
    val implicit: Boolean = false,
)
