package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * The signed commit message that applies the rotation.
 *
 * @param from initiator's address (sender of init / committer).
 * @param to responder's address.
 * @param oldKeyId id of the key both parties are currently encrypting under.
 * @param initEphemeralPublic initiator's ephemeral public key.
 * @param ackEphemeralPublic responder's ephemeral public key.
 * @param nonce nonce echoed from the init.
 * @param candidateKeyId id of the new key both peers will use once
 *   the commit is applied.
 * @param timestampSec commit time, in seconds.
 * @param signature signature over [E2eRotateCommitUnsigned] made by `from`.
 */
@Serializable
data class E2eRotateCommit(
    val from: PrincipalId,
    val to: PrincipalId,
    val oldKeyId: BinaryData,
    private val initEphemeralPublic: BinaryData,
    private val ackEphemeralPublic: BinaryData,
    val nonce: BinaryData,
    val candidateKeyId: BinaryData,
    val timestampSec: Long,
    val signature: BinaryData,
) {
    /**
     * Rebuilds the payload that `signature` covers: every field except the signature itself, and
     * the only way out for the private ephemeral keys. A field added to the commit but not copied
     * here stays outside what the signature covers.
     */
    fun unsigned(): E2eRotateCommitUnsigned = E2eRotateCommitUnsigned(
        from = from,
        to = to,
        oldKeyId = oldKeyId,
        initEphemeralPublic = initEphemeralPublic,
        ackEphemeralPublic = ackEphemeralPublic,
        nonce = nonce,
        candidateKeyId = candidateKeyId,
        timestampSec = timestampSec,
    )
}
