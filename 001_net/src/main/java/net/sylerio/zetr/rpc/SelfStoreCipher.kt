/*
 * Derives keys and seals blobs for self-storage with a symmetric cipher. masterKey hashes a vault
 * id with the owner's verifying key. encrypt and decrypt each hash that master key, a slot id and
 * a sequence number into a per-blob key, so both must get the same three values. encrypt returns a
 * fresh random nonce paired with the ciphertext, and the caller must keep that nonce to decrypt.
 */
package net.sylerio.zetr.rpc

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.SymmetricKey
import net.sylerio.crypto2.blake2b
import net.sylerio.zetr.bus.protocol.BinaryData

object SelfStoreCipher {
    // Vault master key: first 32 bytes of blake2b over the vault id and the owner's verifying key.
    @JvmStatic
    fun masterKey(vaultId: BinaryData, ownerSigningKey: SigningSecretKey): BinaryData {
        // Input order is prefix, vault id, a '|' byte, then the verifying-key bytes; changing the
        // order or the prefix gives a different master key, so blobs sealed under the old key
        // could no longer be decrypted.
        val material = buildList<UByte> {
            addAll("zetr:self-store:master:v1|".encodeToByteArray().asUByteArray())
            addAll(vaultId.toByteArray().asUByteArray())
            add('|'.code.toUByte())
            addAll(ownerSigningKey.verifyingKey.keyBytes.toByteArray().asUByteArray())
        }.toUByteArray()
        return BinaryData.of(blake2b(material).copyOfRange(0, 32).asByteArray())
    }

    fun encrypt(
        masterKey: BinaryData,
        slotId: BinaryData,
        seq: Long,
        plaintext: BinaryData,
    ): Pair<BinaryData, BinaryData> {
        // A new nonce is drawn on every call, so the same plaintext encrypted twice gives
        // different ciphertexts.
        val nonce = BinaryData.random(SymmetricKey.nonceLength)
        val key = SymmetricKey(deriveBlobKey(masterKey, slotId, seq).toByteArray().asUByteArray())
        val ciphertext = BinaryData.of(
            key.encryptWithNonce(
                plaintext.toByteArray().asUByteArray(),
                nonce.toByteArray().asUByteArray(),
                null,
            ).asByteArray()
        )
        // Nonce comes first and ciphertext second in the pair.
        return nonce to ciphertext
    }

    fun decrypt(
        masterKey: BinaryData,
        slotId: BinaryData,
        seq: Long,
        nonce: BinaryData,
        ciphertext: BinaryData,
    ): BinaryData {
        val key = SymmetricKey(deriveBlobKey(masterKey, slotId, seq).toByteArray().asUByteArray())
        // Any exception from decryptWithNonce is rethrown by error() as an IllegalStateException
        // that carries seq and the original message but not the original cause.
        val plainBytes = runCatching {
            key.decryptWithNonce(
                ciphertext.toByteArray().asUByteArray(),
                nonce.toByteArray().asUByteArray(),
            )
        }.getOrElse {
            error("self-store decryption failed for seq=$seq: ${it.message}")
        }
        return BinaryData.of(plainBytes.asByteArray())
    }

    // Per-blob key: first 32 bytes of blake2b over the master key, slot id and big-endian sequence number.
    private fun deriveBlobKey(
        masterKey: BinaryData,
        slotId: BinaryData,
        seq: Long,
    ): BinaryData {
        // The master key is part of the hash input, so equal slot and seq values in different
        // vaults give different blob keys.
        val material = buildList<UByte> {
            addAll("zetr:self-store:blob:v1|".encodeToByteArray().asUByteArray())
            addAll(masterKey.toByteArray().asUByteArray())
            add('|'.code.toUByte())
            addAll(slotId.toByteArray().asUByteArray())
            add('|'.code.toUByte())
            addAll(seq.toBigEndianBytes().asUByteArray())
        }.toUByteArray()
        return BinaryData.of(blake2b(material).copyOfRange(0, 32).asByteArray())
    }

    /**
     * Fills the array from the last index down, taking the low byte and then shifting right by 8
     * each step; for example, 258 (0x102) becomes 00 00 00 00 00 00 01 02.
     */
    private fun Long.toBigEndianBytes(): ByteArray {
        val bytes = ByteArray(Long.SIZE_BYTES)
        var value = this
        for (index in bytes.lastIndex downTo 0) {
            bytes[index] = (value and 0xff).toByte()
            value = value ushr 8
        }
        return bytes
    }
}
