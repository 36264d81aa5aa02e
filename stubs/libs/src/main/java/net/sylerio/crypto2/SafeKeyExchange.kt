// Stand-in for the maker's crypto2 library (key exchange): only the members the callers use.
package net.sylerio.crypto2

import com.ionspin.kotlin.crypto.aead.AuthenticatedEncryptionWithAssociatedData
import com.ionspin.kotlin.crypto.keyexchange.KeyExchange

/**
 * One side of an X25519 key exchange (libsodium crypto_kx). The client and the server each make
 * one, swap [publicKey]s, and get a [SessionKey] whose sending key is the other side's
 * receiving key.
 */
class SafeKeyExchange {
    private val keyPair = run {
        ensureSodium()
        KeyExchange.keypair()
    }

    val publicKey: PublicKey = PublicKey(keyPair.publicKey)

    class PublicKey(override val keyBytes: UByteArray) : UniversalKey {
        init {
            require(keyBytes.size == 32) { "key exchange public key must be 32 bytes, got ${keyBytes.size}" }
        }
    }

    fun clientSessionKey(serverPublicKey: PublicKey): SessionKey {
        ensureSodium()
        val keys = KeyExchange.clientSessionKeys(keyPair.publicKey, keyPair.secretKey, serverPublicKey.keyBytes)
        return SessionKey(sendKey = keys.sendKey, receiveKey = keys.receiveKey)
    }

    fun serverSessionKey(clientPublicKey: PublicKey): SessionKey {
        ensureSodium()
        val keys = KeyExchange.serverSessionKeys(keyPair.publicKey, keyPair.secretKey, clientPublicKey.keyBytes)
        return SessionKey(sendKey = keys.sendKey, receiveKey = keys.receiveKey)
    }

    /**
     * XChaCha20-Poly1305 under the exchanged keys. Each message is a fresh random 24-byte nonce
     * followed by the ciphertext and its tag.
     */
    class SessionKey(private val sendKey: UByteArray, private val receiveKey: UByteArray) {
        fun encrypt(plainData: UByteArray): UByteArray {
            val nonce = randomUBytes(NONCE_LENGTH)
            return nonce + AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfEncrypt(
                message = plainData,
                associatedData = ubyteArrayOf(),
                nonce = nonce,
                key = sendKey,
            )
        }

        /** Throws when the data is too short or its tag does not match. */
        fun decrypt(encryptedData: UByteArray): UByteArray {
            require(encryptedData.size >= NONCE_LENGTH + TAG_LENGTH) { "encrypted data too short" }
            ensureSodium()
            return AuthenticatedEncryptionWithAssociatedData.xChaCha20Poly1305IetfDecrypt(
                ciphertextAndTag = encryptedData.copyOfRange(NONCE_LENGTH, encryptedData.size),
                associatedData = ubyteArrayOf(),
                nonce = encryptedData.copyOfRange(0, NONCE_LENGTH),
                key = receiveKey,
            )
        }

        private companion object {
            const val NONCE_LENGTH = 24
            const val TAG_LENGTH = 16
        }
    }
}
