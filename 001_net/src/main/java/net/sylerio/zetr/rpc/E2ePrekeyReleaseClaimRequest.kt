/*
 * Request body for kotlinx.serialization naming a prekey owner and a binary claimId;
 * BinaryDataSerializer encodes the claimId.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class E2ePrekeyReleaseClaimRequest(
    val ownerPrincipalId: PrincipalId,
    @Serializable(with = BinaryDataSerializer::class)
    val claimId: BinaryData,
)
