package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Unsigned part of a key rotation confirmation.
 *
 * @property from Principal ID of the peer that sends this acknowledgment.
 * @property to Principal ID of the rotation initiator (to whom this acknowledgment is directed).
 * @property oldKeyId Key ID of the key being retired.
 * @property nonce The nonce of the rotation request, echoed back.
 * @property candidateKeyId Key ID of the new key the sender is committing to.
 * @property timestampSec Unix timestamp (in seconds) when this confirm was created.
 */
@Serializable
data class E2eRotateConfirmUnsigned(
    val from: PrincipalId,
    val to: PrincipalId,
    val oldKeyId: BinaryData,
    val nonce: BinaryData,
    val candidateKeyId: BinaryData,
    val timestampSec: Long,
)
