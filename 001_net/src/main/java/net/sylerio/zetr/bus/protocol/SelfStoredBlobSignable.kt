/*
 * Holds one encrypted blob record for a slot (owner, sequence, creation time, optional
 * previous-blob hash, nonce, ciphertext and its hash) as a kotlinx-serializable value.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
internal data class SelfStoredBlobSignable(
    @Unsigned val version: Int,
    val ownerPrincipalId: PrincipalId,
    @Serializable(with = BinaryDataSerializer::class) val slotId: BinaryData,
    val seq: Long,
    val createdAtMs: Long,
    @Serializable(with = BinaryDataSerializer::class) val prevBlobHash: BinaryData?,
    @Serializable(with = BinaryDataSerializer::class) val nonce: BinaryData,
    @Serializable(with = BinaryDataSerializer::class) val ciphertext: BinaryData,
    @Serializable(with = BinaryDataSerializer::class) val ciphertextHash: BinaryData,
)
