/*
 * Serializable status record for one claim on an owner's prekey, keyed by prekey and claim ids,
 * with an update time and optional expiry.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class E2ePrekeyClaimStateRecord(
    @Unsigned val version: Int = 1,
    val ownerPrincipalId: PrincipalId,
    val prekeyId: BinaryData,
    val claimId: BinaryData,
    val status: E2ePrekeyClaimStatus,
    val updatedAtMs: Long,
    val expiresAtMs: Long? = null,
)
