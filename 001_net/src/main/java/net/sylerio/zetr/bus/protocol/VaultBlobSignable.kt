package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * copy() shares the constructor's internal visibility, so only this module can build or alter an
 * instance.
 */
@Serializable
@ConsistentCopyVisibility
internal data class VaultBlobSignable internal constructor (
    @Unsigned val version: Int,
    val vaultId: BinaryData, // VaultId bytes
    val ownerPrincipalId: PrincipalId,
    val seq: Long,
    val createdAtMs: Long,
    val prevBlobHash: BinaryData?,
    val kdfProfileId: VaultKdfProfileId,
    val ciphertext: BinaryData,
    val ciphertextHash: BinaryData,
)
