/*
 * Checks the self-store building blocks: how slot ids are derived, SelfStoreCrypto's signed blobs
 * and heads, their hash helpers, and SelfStoreCipher. Signatures are checked by rebuilding each
 * Signable from the signed object's fields, packing it with WireCodec, and verifying under the
 * owner's key, so a change to any copied field must break verification. The cipher test encrypts
 * under a master key derived from vault bytes and the owner key, and expects decryption to fail
 * under any other slot, seq, vault or owner.
 */
package net.sylerio.zetr.rpc

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.SelfStoreCrypto
import net.sylerio.zetr.bus.protocol.SelfStoredBlobSignable
import net.sylerio.zetr.bus.protocol.SelfStoredHeadSignable
import net.sylerio.zetr.bus.protocol.SelfStoredHeadState
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.bus.protocol.computeSelfStoreSlotId
import net.sylerio.zetr.bus.protocol.selfStoredBlobHash
import net.sylerio.zetr.bus.protocol.selfStoredHeadHash

/** Self-store slot ids, signed blobs and heads with their hashes, and the blob cipher. */
class SelfStoreTest {
    private val owner = SigningSecretKey.new()
    private val ownerId = PrincipalId(BinaryData.of(owner.verifyingKey.keyBytes))
    /**
     * The base slot that the other slots and ciphers are compared against.
     */
    private val slot = computeSelfStoreSlotId(ownerId, "groups", "index")

    @Test
    fun slotIdsDependOnOwnerNamespaceAndTrimmedName() {
        // Leading and trailing spaces in namespace and name do not change the id.
        assertEquals(slot, computeSelfStoreSlotId(ownerId, " groups", "index "))
        val otherOwner = PrincipalId(BinaryData.of(SigningSecretKey.new().verifyingKey.keyBytes))
        // Changing the owner, the namespace or the name alone each gives a new id, so the set
        // holds 4 distinct values.
        assertEquals(
            4,
            setOf(
                slot,
                computeSelfStoreSlotId(otherOwner, "groups", "index"),
                computeSelfStoreSlotId(ownerId, "contacts", "index"),
                computeSelfStoreSlotId(ownerId, "groups", "page"),
            ).size,
        )
        // A namespace that is blank after trimming is rejected.
        assertFailsWith<IllegalArgumentException> { computeSelfStoreSlotId(ownerId, " ", "index") }
    }

    @Test
    fun signedBlobAndHeadVerifyUnderTheOwnerKeyAndHashWholly() {
        val ciphertext = BinaryData.random(40)
        // Seq 2 and createdAtMs 1000, with random bytes for the other fields and a 40-byte
        // ciphertext.
        val blob = SelfStoreCrypto.signBlob(owner, slot, 2, 1_000, BinaryData.random(24), ciphertext, BinaryData.random(32))
        assertEquals(ownerId, blob.ownerPrincipalId)
        // The stored hash is the WireCodec hash of the ciphertext itself.
        assertEquals(WireCodec.hash(ciphertext), blob.ciphertextHash)
        val blobSignable = SelfStoredBlobSignable(
            blob.version, blob.ownerPrincipalId, blob.slotId, blob.seq, blob.createdAtMs,
            blob.prevBlobHash, blob.nonce, blob.ciphertext, blob.ciphertextHash,
        )
        // The signature covers the packed signable; changing seq from 2 to 3 makes it fail to
        // verify.
        assertTrue(verifies(blob.ownerSignature, WireCodec.pack(SelfStoredBlobSignable.serializer(), blobSignable)))
        assertFalse(verifies(blob.ownerSignature, WireCodec.pack(SelfStoredBlobSignable.serializer(), blobSignable.copy(seq = 3))))
        // The blob hash covers seq as well.
        assertNotEquals(selfStoredBlobHash(blob), selfStoredBlobHash(blob.copy(seq = 3)))

        // The head points at the blob by its hash and records seq 2 as the latest.
        val head = SelfStoreCrypto.signHead(owner, slot, 2, selfStoredBlobHash(blob), 1_000, SelfStoredHeadState.ACTIVE)
        val headSignable = SelfStoredHeadSignable(
            head.version, head.ownerPrincipalId, head.slotId, head.latestSeq,
            head.latestBlobHash, head.updatedAtMs, head.state,
        )
        // Verifies as signed; the same head marked DELETED does not.
        assertTrue(verifies(head.ownerSignature, WireCodec.pack(SelfStoredHeadSignable.serializer(), headSignable)))
        assertFalse(
            verifies(
                head.ownerSignature,
                WireCodec.pack(SelfStoredHeadSignable.serializer(), headSignable.copy(state = SelfStoredHeadState.DELETED)),
            )
        )
        // The head hash, the compare-and-swap precondition of a put, also covers the signature.
        assertEquals(selfStoredHeadHash(head), selfStoredHeadHash(head.copy()))
        // Swapping in a random 64-byte signature changes the head hash, while an unchanged copy
        // keeps it.
        assertNotEquals(selfStoredHeadHash(head), selfStoredHeadHash(head.copy(ownerSignature = BinaryData.random(64))))
    }

    @Test
    fun blobCipherIsBoundToVaultOwnerSlotAndSeq() {
        val vault = BinaryData.random(16)
        // Derived from the vault bytes and the owner key; a second call gives an equal key.
        val master = SelfStoreCipher.masterKey(vault, owner)
        assertEquals(master, SelfStoreCipher.masterKey(vault, owner))
        val plain = BinaryData.fromUtf8("stored value")
        // encrypt returns the nonce with the ciphertext, and both are needed to decrypt at slot
        // and seq 5.
        val (nonce, ciphertext) = SelfStoreCipher.encrypt(master, slot, 5, plain)
        assertEquals(plain, SelfStoreCipher.decrypt(master, slot, 5, nonce, ciphertext))
        assertNotEquals(plain, ciphertext)
        val otherSlot = computeSelfStoreSlotId(ownerId, "groups", "page")
        // Each attempt changes one input: seq 6, a different slot, a different vault, or a
        // different owner key.
        for (attempt in listOf(
            { SelfStoreCipher.decrypt(master, slot, 6, nonce, ciphertext) },
            { SelfStoreCipher.decrypt(master, otherSlot, 5, nonce, ciphertext) },
            { SelfStoreCipher.decrypt(SelfStoreCipher.masterKey(BinaryData.random(16), owner), slot, 5, nonce, ciphertext) },
            { SelfStoreCipher.decrypt(SelfStoreCipher.masterKey(vault, SigningSecretKey.new()), slot, 5, nonce, ciphertext) },
        )) {
            // Every such mismatch fails with IllegalStateException rather than returning wrong
            // bytes.
            assertFailsWith<IllegalStateException> { attempt() }
        }
    }

    /**
     * Checks a signature against the owner's verifying key, passing both byte arrays as unsigned
     * views.
     */
    private fun verifies(signature: BinaryData, payload: BinaryData) =
        owner.verifyingKey.verify(signature.toByteArray().asUByteArray(), payload.toByteArray().asUByteArray())
}
