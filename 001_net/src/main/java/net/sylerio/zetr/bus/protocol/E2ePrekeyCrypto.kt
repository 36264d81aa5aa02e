/*
 * Signs and checks prekey bundles with the owner's signing key. signBundle sets the owner
 * principal id to the verifying key's bytes, so verifyBundle can rebuild the public key from that
 * id alone. Signing and verifying both use the packed payload from e2ePrekeyBundleSigningPayload,
 * which leaves out ownerSignature.
 */
package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.VerifyingPublicKey

@OptIn(ExperimentalUnsignedTypes::class)
object E2ePrekeyCrypto {
    @JvmStatic
    fun signBundle(
        ownerSigningKey: SigningSecretKey,
        routingPrincipalId: PrincipalId?,
        signedPrekeyId: BinaryData,
        signedPrekeyPublic: BinaryData,
        updatedAtMs: Long,
        expiresAtMs: Long?,
    ): E2ePrekeyBundle {
        val owner = PrincipalId(BinaryData.of(ownerSigningKey.verifyingKey.keyBytes))
        // The signature is left empty here and filled in by the copy below; because the payload
        // excludes it, this value does not change the signed bytes.
        val unsigned = E2ePrekeyBundle(
            ownerPrincipalId = owner,
            routingPrincipalId = routingPrincipalId,
            signedPrekeyId = signedPrekeyId,
            signedPrekeyPublic = signedPrekeyPublic,
            updatedAtMs = updatedAtMs,
            expiresAtMs = expiresAtMs,
            ownerSignature = BinaryData.EMPTY,
        )
        return unsigned.copy(
            ownerSignature = BinaryData.of(
                ownerSigningKey
                    .sign(e2ePrekeyBundleSigningPayload(unsigned).toByteArray().asUByteArray())
            ),
        )
    }

    /** Returns false if the owner key can't be built or the signature check throws. */
    fun verifyBundle(bundle: E2ePrekeyBundle): Boolean {
        val key = runCatching {
            VerifyingPublicKey(bundle.ownerPrincipalId.toByteArray().asUByteArray())
        }.getOrElse { return false }
        return runCatching {
            key.verify(
                bundle.ownerSignature.toByteArray().asUByteArray(),
                e2ePrekeyBundleSigningPayload(bundle).toByteArray().asUByteArray(),
            )
        }.getOrElse { false }
    }
}
