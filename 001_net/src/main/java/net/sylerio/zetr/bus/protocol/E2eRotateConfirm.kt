/*
 * Serializable confirmation message between two principals carrying old and candidate key IDs, a
 * nonce, a timestamp and a signature; unsigned() yields every field except the signature.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class E2eRotateConfirm(
    val from: PrincipalId,
    val to: PrincipalId,
    val oldKeyId: BinaryData,
    val nonce: BinaryData,
    val candidateKeyId: BinaryData,
    val timestampSec: Long,
    val signature: BinaryData
) {
    /**
     * Fields are passed through as is, so only the signature is dropped.
     */
    fun unsigned(): E2eRotateConfirmUnsigned = E2eRotateConfirmUnsigned(
        from = from,
        to = to,
        oldKeyId = oldKeyId,
        nonce = nonce,
        candidateKeyId = candidateKeyId,
        timestampSec = timestampSec
    )
}
