// Stand-in for the maker's crypto2 library (signed box): only the members the callers use.
package net.sylerio.crypto2

import kotlinx.serialization.Serializable
import net.sylerio.bipack.BipackEncoder

/** A message with one or more detached Ed25519 signatures over it. */
@Serializable
class SealedBox private constructor(
    @Serializable(with = KeyBytesSerializer::class)
    val message: UByteArray,
    private val seals: List<Seal>,
) {
    @Serializable
    private class Seal(
        @Serializable(with = KeyBytesSerializer::class)
        val publicKey: UByteArray,
        @Serializable(with = KeyBytesSerializer::class)
        val signature: UByteArray,
    )

    /** The keys whose signatures verify; a seal that fails is left out. */
    val signedByKeys: Set<VerifyingPublicKey>
        get() = seals.mapNotNullTo(LinkedHashSet()) { seal ->
            runCatching { VerifyingPublicKey(seal.publicKey) }.getOrNull()
                ?.takeIf { it.verify(seal.signature, message) }
        }

    /** The packed form; [SealedBox.serializer] reads it back with bipack. */
    val encoded: UByteArray
        get() = BipackEncoder.encode(serializer(), this).asUByteArray()

    companion object {
        fun create(message: UByteArray, vararg signers: SigningSecretKey): SealedBox =
            SealedBox(message, signers.map { Seal(it.verifyingKey.keyBytes, it.sign(message)) })
    }
}
