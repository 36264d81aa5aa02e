/*
 * Serializable record carrying an owner's encrypted payload together with its slot, sequence
 * number, creation time, nonce, hashes and owner signature.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Only version and prevBlobHash have defaults (1 and null), so every other field must be supplied.
 */
@Serializable
data class SelfStoredBlob(
    @Unsigned
    val version: Int = 1,
    val ownerPrincipalId: PrincipalId,
    val slotId: BinaryData,
    val seq: Long,
    val createdAtMs: Long,
    val prevBlobHash: BinaryData? = null,
    val nonce: BinaryData,
    val ciphertext: BinaryData,
    val ciphertextHash: BinaryData,
    val ownerSignature: BinaryData
)
