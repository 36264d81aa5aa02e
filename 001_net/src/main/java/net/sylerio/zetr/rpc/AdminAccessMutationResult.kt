/*
 * Serializable result of an admin tier change, carrying the principal, its prior and current tier,
 * and a changed flag.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * The version and invitePayload fields default to null when omitted.
 */
@Serializable
data class AdminAccessMutationResult(
    val principalId: PrincipalId,
    val previousTier: RightsTier,
    val currentTier: RightsTier,
    val changed: Boolean,
    val version: Long? = null,
    val invitePayload: BinaryData? = null,
)
