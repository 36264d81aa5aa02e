package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Key rotation INIT message sent from [from] to [to].
 *
 * Carries [oldKeyId] and this endpoint's fresh ephemeral public key [initEphemeralPublic],
 * together with a [nonce] and [timestampSec]. [unsigned] returns the same fields without
 * [signature].
 */
@Serializable
data class E2eRotateInit(
    val from: PrincipalId,
    val to: PrincipalId,
    @Serializable(BinaryDataSerializer::class)
    val oldKeyId: BinaryData,
    @Serializable(BinaryDataSerializer::class)
    val initEphemeralPublic: BinaryData,
    @Serializable(BinaryDataSerializer::class)
    val nonce: BinaryData,
    val timestampSec: Long,
    /** Signature over the unsigned body. */
    @Serializable(BinaryDataSerializer::class)
    val signature: BinaryData,
) {
    /**
     * Copies every field except signature, giving the body the signature covers. A field added to
     * this class but left out here would not be covered by the signature.
     */
    fun unsigned(): E2eRotateInitUnsigned = E2eRotateInitUnsigned(
        from = from,
        to = to,
        oldKeyId = oldKeyId,
        initEphemeralPublic = initEphemeralPublic,
        nonce = nonce,
        timestampSec = timestampSec,
    )
}
