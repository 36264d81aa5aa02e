/*
 * Serializable record tying a claim ID to one prekey of an owner principal, with claim and expiry
 * times in milliseconds.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Callers that omit version get 1.
 */
@Serializable
data class E2ePrekeyClaimLease(
    @Unsigned
    val version: Int = 1,
    val ownerPrincipalId: PrincipalId,
    val prekeyId: BinaryData,
    val claimId: BinaryData,
    val claimedAtMs: Long,
    val expiresAtMs: Long,
)
