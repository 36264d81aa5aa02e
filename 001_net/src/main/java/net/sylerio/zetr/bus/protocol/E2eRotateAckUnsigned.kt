package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Unsigned body of an E2E key rotation acknowledgement.
 */
@Serializable
data class E2eRotateAckUnsigned(
    val from: PrincipalId,
    val to: PrincipalId,
    val oldKeyId: BinaryData,
    val initEphemeralPublic: BinaryData,
    val ackEphemeralPublic: BinaryData,
    val nonce: BinaryData,
    val timestampSec: Long,
)
