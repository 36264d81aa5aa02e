package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.PrincipalId

/** Administrative view of an access invite; the code is exposed only as a fingerprint. */
@Serializable
data class AdminAccessInviteView(
    val codeFingerprint: String,
    val tier: RightsTier,
    val createdBy: PrincipalId,
    val createdAtSec: Long,
    val expiresAtSec: Long,
    val usage: AdminAccessInviteUsage,
    val payloadPresent: Boolean,
    val active: Boolean,
    val redemptionCount: Long,
    val usedBy: PrincipalId? = null,
    val usedAtSec: Long? = null,
    val revokedBy: PrincipalId? = null,
    val revokedAtSec: Long? = null,
)
