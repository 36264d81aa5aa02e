/*
 * Serializable request that names one principal and the rights tier to set for it.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class AdminAccessSetTierRequest(
    val principalId: PrincipalId,
    val tier: RightsTier,
)
