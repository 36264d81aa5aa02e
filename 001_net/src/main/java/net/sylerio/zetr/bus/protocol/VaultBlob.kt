package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Encrypted vault record signed by its owner.
 */
@Serializable
data class VaultBlob(
    @Unsigned val version: Int = 1,
    @Serializable(BinaryDataSerializer::class) val vaultId: BinaryData,
    val ownerPrincipalId: PrincipalId,
    val seq: Long,
    val createdAtMs: Long,
    @Serializable(BinaryDataSerializer::class) val prevBlobHash: BinaryData? = null,
    val kdfProfileId: VaultKdfProfileId,
    @Serializable(BinaryDataSerializer::class) val ciphertext: BinaryData,
    @Serializable(BinaryDataSerializer::class) val ciphertextHash: BinaryData,
    @Serializable(BinaryDataSerializer::class) val ownerSignature: BinaryData,
)
