// Stand-in for the maker's crypto2 library (key derivation): only the members the callers use.
package net.sylerio.crypto2

import com.ionspin.kotlin.crypto.pwhash.PasswordHash
import com.ionspin.kotlin.crypto.pwhash.crypto_pwhash_argon2id_ALG_ARGON2ID13

/** Key derivation from a password. */
sealed class KDF {
    abstract fun deriveKey(password: String): UByteArray

    /** Argon2 with libsodium's limits: [memoryLimit] in bytes, [salt] of [saltSize] bytes. */
    class Argon(
        val alg: Alg,
        val operationsLimit: ULong,
        val memoryLimit: Int,
        val salt: UByteArray,
        val derivedKeyLength: Int,
    ) : KDF() {
        enum class Alg { V2id_13 }

        init {
            require(salt.size == saltSize) { "Argon salt must be $saltSize bytes, got ${salt.size}" }
        }

        override fun deriveKey(password: String): UByteArray {
            ensureSodium()
            val algorithm = when (alg) {
                Alg.V2id_13 -> crypto_pwhash_argon2id_ALG_ARGON2ID13
            }
            return PasswordHash.pwhash(
                outputLength = derivedKeyLength,
                password = password,
                salt = salt,
                opsLimit = operationsLimit,
                memLimit = memoryLimit,
                algorithm = algorithm,
            )
        }

        companion object {
            const val saltSize: Int = 16
        }
    }
}
