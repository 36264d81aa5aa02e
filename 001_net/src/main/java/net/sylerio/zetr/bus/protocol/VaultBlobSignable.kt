package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * copy() shares the constructor's private visibility, so no code outside this class can build or
 * alter an instance.
 */
@Serializable
@ConsistentCopyVisibility
private data class VaultBlobSignable private constructor (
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
