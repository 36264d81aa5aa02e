package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Unsigned payload of an end-to-end key rotation init.
 */
@Serializable
data class E2eRotateInitUnsigned(
    val from: PrincipalId,
    val to: PrincipalId,
    @Serializable(with = BinaryDataSerializer::class)
    val oldKeyId: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val initEphemeralPublic: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val nonce: BinaryData,
    val timestampSec: Long,
)
