/*
 * Serializable request naming the owner principal whose prekeys are claimed; by default it leaves
 * expired prekeys out and asks for a single claim.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.PrincipalId

@Deprecated("E2E V2 uses durable receiving-key epochs; claims are advisory and not required for messaging.")
@Serializable
data class E2ePrekeyClaimRequest(
    val ownerPrincipalId: PrincipalId,
    val includeExpired: Boolean = false,
    @Unsigned
    val maxClaims: Int = 1,
    val claimTtlMs: Long? = null,
)
