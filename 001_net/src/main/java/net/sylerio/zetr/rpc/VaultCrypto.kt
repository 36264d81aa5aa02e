/*
 * Stretches a passphrase with Argon2id into a 32-byte wrap key and a 32-byte access key. The wrap
 * key encrypts the payload. The access key is prefixed into a blake2b MAC over the nonce and
 * ciphertext. The salt and nonce are stored in the payload, so decryptPayload can re-derive both
 * keys, but only when given the same kdfPolicy used at encryption. The MAC is checked in constant
 * time before any decryption is attempted. accessProofFromPassphrase is a separate domain-tagged
 * hash that derives no keys.
 */
package net.sylerio.zetr.rpc

import net.sylerio.crypto2.KDF
import net.sylerio.crypto2.SymmetricKey
import net.sylerio.crypto2.blake2b
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.VaultKdfPolicy
import net.sylerio.zetr.bus.protocol.WireCodec

object VaultCrypto {
    private fun deriveKeys(passphrase: String, salt: BinaryData, kdfPolicy: VaultKdfPolicy): VaultDerivedKeys {
        // At least 64 bytes are needed because the keys are sliced from bytes 0–32 and 32–64 of
        // the output.
        val outLen = kdfPolicy.outLen.coerceAtLeast(64)
        // A salt that already has the Argon salt size is used as is. Any other length is hashed
        // with blake2b and cut to that size, so salts of any length map to a fixed-size Argon
        // salt.
        val normalizedSalt = if (salt.size == KDF.Argon.saltSize) {
            salt.toByteArray().asUByteArray()
        } else {
            val h = blake2b(salt.toByteArray().asUByteArray())
            if (h.size == KDF.Argon.saltSize) h else h.copyOfRange(0, KDF.Argon.saltSize)
        }
        val kdf = KDF.Argon(
            alg = KDF.Argon.Alg.V2id_13,
            operationsLimit = kdfPolicy.iterations.coerceAtLeast(1).toULong(),
            memoryLimit = kdfPolicy.memoryKiB.coerceAtLeast(8) shl 10,
            salt = normalizedSalt,
            derivedKeyLength = outLen,
        )
        val full = kdf.deriveKey(passphrase)
        return VaultDerivedKeys(
            wrapKey = BinaryData.of(full.copyOfRange(0, 32)),
            accessKey = BinaryData.of(full.copyOfRange(32, 64)),
        )
    }

    @JvmStatic
    fun accessProofFromPassphrase(passphrase: String, aliasKey: BinaryData): BinaryData {
        // The domain tag keeps this hash apart from the MAC, which uses its own tag.
        val domain = BinaryData.fromUtf8("zetr:vault:access:v1")
        val pass = BinaryData.fromUtf8(passphrase)
        return WireCodec.hash(domain + pass + aliasKey)
    }

    fun encryptPayload(
        plain: BinaryData,
        passphrase: String,
        kdfPolicy: VaultKdfPolicy,
        salt: BinaryData = BinaryData.random(kdfPolicy.saltLen.coerceAtLeast(16)),
        nonce: BinaryData = BinaryData.random(SymmetricKey.nonceLength),
    ): Pair<VaultEncryptedPayload, VaultDerivedKeys> {
        val keys = deriveKeys(passphrase, salt, kdfPolicy)
        val key = SymmetricKey(keys.wrapKey.toByteArray().asUByteArray())
        val ciphertext = BinaryData.of(
            key.encryptWithNonce(
                plainData = plain.toByteArray().asUByteArray(),
                nonce = nonce.toByteArray().asUByteArray(),
                aad = null,
            )
        )
        // The MAC covers a domain tag, then the access key, then the nonce, then the ciphertext,
        // in that order. decryptPayload must rebuild it in exactly the same order.
        val mac = BinaryData.of(
            blake2b(
                (
                    BinaryData.fromUtf8("zetr:vault:mac:v1") +
                        keys.accessKey +
                        nonce +
                        ciphertext
                    ).toByteArray().asUByteArray()
            )
        )
        return Pair(
            VaultEncryptedPayload(
                salt = salt,
                nonce = nonce,
                ciphertext = ciphertext,
                mac = mac,
            ),
            keys,
        )
    }

    fun decryptPayload(payload: VaultEncryptedPayload, passphrase: String, kdfPolicy: VaultKdfPolicy): BinaryData? {
        val keys = deriveKeys(passphrase, payload.salt, kdfPolicy)
        val expectedMac = BinaryData.of(
            blake2b(
                (
                    BinaryData.fromUtf8("zetr:vault:mac:v1") +
                        keys.accessKey +
                        payload.nonce +
                        payload.ciphertext
                    ).toByteArray().asUByteArray()
            )
        )
        // A wrong passphrase or policy gives a different access key, so it is rejected here and
        // decryption never runs.
        if (!ctEquals(expectedMac, payload.mac)) return null
        // Any exception from decryption also yields null, so callers cannot tell a MAC failure
        // from a decryption failure.
        return runCatching {
            val key = SymmetricKey(keys.wrapKey.toByteArray().asUByteArray())
            BinaryData.of(
                key.decryptWithNonce(
                    encryptedData = payload.ciphertext.toByteArray().asUByteArray(),
                    nonce = payload.nonce.toByteArray().asUByteArray(),
                )
            )
        }.getOrNull()
    }

    // Constant-time comparison: always walks the longer array so timing does not reveal the first mismatch.
    private fun ctEquals(a: BinaryData, b: BinaryData): Boolean {
        val left = a.toByteArray()
        val right = b.toByteArray()
        val max = maxOf(left.size, right.size)
        // The length difference seeds diff, so arrays of different lengths never compare equal.
        // For example, sizes 32 and 31 give 32 xor 31 = 63.
        var diff = left.size xor right.size
        for (i in 0 until max) {
            val l = if (i < left.size) left[i].toInt() and 0xff else 0
            val r = if (i < right.size) right[i].toInt() and 0xff else 0
            diff = diff or (l xor r)
        }
        return diff == 0
    }
}

/**
 * This operator is private to the file and concatenates raw bytes with no separators or length
 * prefixes.
 */
private operator fun BinaryData.plus(other: BinaryData): BinaryData =
    BinaryData.of(toByteArray() + other.toByteArray())
