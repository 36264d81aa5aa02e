// Stand-in for the maker's crypto2 library (keys): only the members the callers use.
package net.sylerio.crypto2

import com.ionspin.kotlin.crypto.scalarmult.ScalarMultiplication
import com.ionspin.kotlin.crypto.signature.InvalidSignatureException
import com.ionspin.kotlin.crypto.signature.Signature
import kotlinx.serialization.Serializable

/** Any key that is a plain run of bytes. */
interface UniversalKey {
    val keyBytes: UByteArray
}

/** An Ed25519 secret key (64 bytes: seed and public key, as libsodium keeps it). */
class SigningSecretKey(override val keyBytes: UByteArray) : UniversalKey {
    init {
        require(keyBytes.size == 64) { "Ed25519 secret key must be 64 bytes, got ${keyBytes.size}" }
    }

    val verifyingKey: VerifyingPublicKey by lazy {
        ensureSodium()
        VerifyingPublicKey(Signature.ed25519SkToPk(keyBytes))
    }

    /** A detached 64-byte signature of [message]. */
    fun sign(message: UByteArray): UByteArray {
        ensureSodium()
        return Signature.detached(message, keyBytes)
    }

    override fun equals(other: Any?): Boolean = other is SigningSecretKey && other.keyBytes.contentEquals(keyBytes)
    override fun hashCode(): Int = keyBytes.contentHashCode()

    companion object {
        fun new(): SigningSecretKey {
            ensureSodium()
            return SigningSecretKey(Signature.keypair().secretKey)
        }
    }
}

/** An Ed25519 public key (32 bytes). */
class VerifyingPublicKey(override val keyBytes: UByteArray) : UniversalKey {
    init {
        require(keyBytes.size == 32) { "Ed25519 public key must be 32 bytes, got ${keyBytes.size}" }
    }

    /** True when [signature] is a valid detached signature of [message] by this key. */
    fun verify(signature: UByteArray, message: UByteArray): Boolean {
        if (signature.size != 64) return false
        ensureSodium()
        return try {
            Signature.verifyDetached(signature, message, keyBytes)
            true
        } catch (_: InvalidSignatureException) {
            false
        }
    }

    override fun equals(other: Any?): Boolean = other is VerifyingPublicKey && other.keyBytes.contentEquals(keyBytes)
    override fun hashCode(): Int = keyBytes.contentHashCode()
}

/** An X25519 secret key (32 bytes). */
@Serializable
class DecryptingSecretKey(
    @Serializable(with = KeyBytesSerializer::class)
    override val keyBytes: UByteArray,
) : UniversalKey {
    init {
        require(keyBytes.size == 32) { "X25519 secret key must be 32 bytes, got ${keyBytes.size}" }
    }

    val publicKey: EncryptingPublicKey by lazy {
        ensureSodium()
        EncryptingPublicKey(ScalarMultiplication.scalarMultiplicationBase(keyBytes))
    }

    override fun equals(other: Any?): Boolean = other is DecryptingSecretKey && other.keyBytes.contentEquals(keyBytes)
    override fun hashCode(): Int = keyBytes.contentHashCode()

    class KeyPair(val secretKey: DecryptingSecretKey, val publicKey: EncryptingPublicKey)

    companion object {
        fun new(): DecryptingSecretKey = DecryptingSecretKey(randomUBytes(32))

        fun generateKeys(): KeyPair = new().let { KeyPair(it, it.publicKey) }
    }
}

/** An X25519 public key (32 bytes). */
@Serializable
class EncryptingPublicKey(
    @Serializable(with = KeyBytesSerializer::class)
    override val keyBytes: UByteArray,
) : UniversalKey {
    init {
        require(keyBytes.size == 32) { "X25519 public key must be 32 bytes, got ${keyBytes.size}" }
    }

    override fun equals(other: Any?): Boolean = other is EncryptingPublicKey && other.keyBytes.contentEquals(keyBytes)
    override fun hashCode(): Int = keyBytes.contentHashCode()
}
