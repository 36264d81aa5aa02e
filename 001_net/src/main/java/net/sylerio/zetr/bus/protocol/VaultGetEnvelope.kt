/*
 * Serializable reply that carries two packed records, a payload and a response nonce, each held as
 * BinaryData and encoded through BinaryDataSerializer.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class VaultGetEnvelope(
    @Unsigned
    val schemaVersion: Int = 1,
    @Serializable(with = BinaryDataSerializer::class)
    val aliasRecordPacked: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val blobRecordPacked: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val payload: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val responseNonce: BinaryData,
)
