// Stand-in for the maker's crypto2 library (symmetric encryption): only the members the callers use.
package net.sylerio.crypto2

import com.ionspin.kotlin.crypto.aead.AuthenticatedEncryptionWithAssociatedData

/** A 32-byte XChaCha20-Poly1305 key; the nonce is given by the caller. */
class SymmetricKey(override val keyBytes: UByteArray) : UniversalKey {
    init {
        require(keyBytes.size == 32) { "symmetric key must be 32 bytes, got ${keyBytes.size}" }
    }

    /** Ciphertext followed by the 16-byte tag. */
    fun encryptWithNonce(plainData: UByteArray, nonce: UByteArray, aad: UByteArray? = null): UByteArray {
        require(nonce.size == nonceLength) { "nonce must be $nonceLength bytes, got ${nonce.size}" }
        ensureSodium()
        return AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfEncrypt(
            message = plainData,
            associatedData = aad ?: ubyteArrayOf(),
            nonce = nonce,
            key = keyBytes,
        )
    }

    /** Throws when the tag does not match (wrong key, nonce or associated data, or altered data). */
    fun decryptWithNonce(encryptedData: UByteArray, nonce: UByteArray, aad: UByteArray? = null): UByteArray {
        require(nonce.size == nonceLength) { "nonce must be $nonceLength bytes, got ${nonce.size}" }
        require(encryptedData.size >= TAG_LENGTH) { "encrypted data shorter than the tag" }
        ensureSodium()
        return AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
            ciphertextAndTag = encryptedData,
            associatedData = aad ?: ubyteArrayOf(),
            nonce = nonce,
            key = keyBytes,
        )
    }

    override fun equals(other: Any?): Boolean = other is SymmetricKey && other.keyBytes.contentEquals(keyBytes)
    override fun hashCode(): Int = keyBytes.contentHashCode()

    companion object {
        const val nonceLength: Int = 24
        private const val TAG_LENGTH = 16
    }
}
