/*
 * Holds a serializable rotate acknowledgement between two principals, with both ephemeral public
 * keys, the old key id, a nonce, a timestamp and a signature.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class E2eRotateAck(
    val from: PrincipalId,
    val to: PrincipalId,
    val oldKeyId: BinaryData,
    val initEphemeralPublic: BinaryData,
    val ackEphemeralPublic: BinaryData,
    val nonce: BinaryData,
    val timestampSec: Long,
    val signature: BinaryData,
) {
    /**
     * Copies every field except signature, so the result is the same acknowledgement without its
     * signature.
     */
    fun unsigned(): E2eRotateAckUnsigned = E2eRotateAckUnsigned(
        from = from,
        to = to,
        oldKeyId = oldKeyId,
        initEphemeralPublic = initEphemeralPublic,
        ackEphemeralPublic = ackEphemeralPublic,
        nonce = nonce,
        timestampSec = timestampSec,
    )
}
