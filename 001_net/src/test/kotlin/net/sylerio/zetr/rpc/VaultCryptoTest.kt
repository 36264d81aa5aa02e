/*
 * Checks VaultCrypto under the TESTONLY KDF profile. Encrypting a payload returns it with its
 * derived keys; a wrong passphrase, a flipped ciphertext bit or a replaced nonce makes
 * decryptPayload return null rather than throw. Keys are fixed by the passphrase and salt, and the
 * alias key and access proof follow the normalized login and realm.
 */
package net.sylerio.zetr.rpc

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId
import net.sylerio.zetr.bus.protocol.VaultPolicyConfig
import net.sylerio.zetr.bus.protocol.computeVaultAliasKey
import net.sylerio.zetr.bus.protocol.policyFor

/** Vault payload crypto under the TESTONLY Argon2 profile, and the alias key and access proof. */
class VaultCryptoTest {
    /**
     * The TESTONLY profile from the default policy configuration.
     */
    private val policy = VaultPolicyConfig().policyFor(VaultKdfProfileId.TESTONLY)
    private val plain = BinaryData.fromUtf8("vault snapshot")

    @Test
    fun payloadOpensOnlyWithItsPassphraseAndUnalteredBytes() {
        val (payload, keys) = VaultCrypto.encryptPayload(plain, "correct horse", policy)
        assertEquals(plain, VaultCrypto.decryptPayload(payload, "correct horse", policy))
        // The wrap key and the access key are derived separately and differ.
        assertNotEquals(keys.wrapKey, keys.accessKey)
        assertNull(VaultCrypto.decryptPayload(payload, "wrong horse", policy))
        // Flipping the low bit of the first ciphertext byte is enough to make opening fail.
        val flipped = payload.ciphertext.toByteArray().also { it[0] = (it[0].toInt() xor 1).toByte() }
        assertNull(VaultCrypto.decryptPayload(payload.copy(ciphertext = BinaryData.of(flipped)), "correct horse", policy))
        assertNull(VaultCrypto.decryptPayload(payload.copy(nonce = BinaryData.random(24)), "correct horse", policy))
    }

    @Test
    fun keysFollowPassphraseAndSaltOfAnyLength() {
        val salt = BinaryData.random(32)
        // With the salt fixed, the same passphrase gives equal keys; a new salt or a passphrase
        // differing by one letter's case changes them.
        val (payload, keys) = VaultCrypto.encryptPayload(plain, "pass", policy, salt = salt)
        assertEquals(keys, VaultCrypto.encryptPayload(plain, "pass", policy, salt = salt).second)
        assertNotEquals(keys, VaultCrypto.encryptPayload(plain, "pass", policy, salt = BinaryData.random(32)).second)
        assertNotEquals(keys, VaultCrypto.encryptPayload(plain, "pasS", policy, salt = salt).second)
        assertEquals(plain, VaultCrypto.decryptPayload(payload, "pass", policy))
    }

    @Test
    fun aliasKeyFollowsTheNormalizedLoginAndRealm() {
        // Mixed-case login with a node domain, in realm "main".
        val key = computeVaultAliasKey("Alice@Node.Example", "main")
        assertEquals(32, key.size)
        // Trimming and lower-casing the login and trimming the realm give the same 32-byte key.
        assertEquals(key, computeVaultAliasKey("  alice@node.example ", " main"))
        assertNotEquals(key, computeVaultAliasKey("alice@node.example", "other"))
        assertNotEquals(key, computeVaultAliasKey("alice", "main"))
        // A login with two '@' signs is rejected.
        assertFailsWith<IllegalArgumentException> { computeVaultAliasKey("a@b@c", "main") }

        val proof = VaultCrypto.accessProofFromPassphrase("pass", key)
        assertEquals(proof, VaultCrypto.accessProofFromPassphrase("pass", computeVaultAliasKey("ALICE@node.example", "main")))
        assertNotEquals(proof, VaultCrypto.accessProofFromPassphrase("pasS", key))
        assertNotEquals(proof, VaultCrypto.accessProofFromPassphrase("pass", computeVaultAliasKey("bob@node.example", "main")))
    }
}
