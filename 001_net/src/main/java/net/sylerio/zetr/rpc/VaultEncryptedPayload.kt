package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * Encrypted opaque payload envelope: salt, nonce, ciphertext and MAC.
 */
@Serializable
data class VaultEncryptedPayload(
    @Serializable(with = BinaryDataSerializer::class)
    val salt: BinaryData,

    @Serializable(with = BinaryDataSerializer::class)
    val nonce: BinaryData,

    @Serializable(with = BinaryDataSerializer::class)
    val ciphertext: BinaryData,

    @Serializable(with = BinaryDataSerializer::class)
    val mac: BinaryData,
)
