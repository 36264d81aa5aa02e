/*
 * Tests E2eEnvelopeCodec and the rotation-control helpers with two principals whose ids are their
 * signing public keys, sharing one random 32-byte key. The envelope tests seal from alice to bob,
 * then change one input at a time and expect open to return null. The rotation tests build a
 * signed E2eRotateInit and round-trip it. They also check its signature, freshness and replay key,
 * and that both ends derive the same rotated key.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.crypto2.SigningSecretKey

/** The E2E envelope's seal and open, and the signed key-rotation controls. */
class E2eProtocolTest {
    private val aliceKey = SigningSecretKey.new()
    private val bobKey = SigningSecretKey.new()
    private val alice = PrincipalId(BinaryData.of(aliceKey.verifyingKey.keyBytes))
    private val bob = PrincipalId(BinaryData.of(bobKey.verifyingKey.keyBytes))
    private val sharedKey = BinaryData.random(32)
    /**
     * bob is the block's only recipient; the tests later change port and fromPort to show both are
     * bound into the seal.
     */
    private val block = ClientBlock(fromPort = 50_000u, port = 7u, recipients = listOf(bob), payload = BinaryData.EMPTY)
    private val plain = BinaryData.fromUtf8("hello bob")

    @Test
    fun envelopeOpensOnlyForItsRecipientKeyAndPorts() {
        val sealed = E2eEnvelopeCodec.seal(plain, block, alice, bob, sharedKey, wrappedSharedKey = BinaryData.random(48))
        assertEquals(plain, E2eEnvelopeCodec.open(sealed, block, bob, sharedKey))
        // alice is the sender, not the recipient, so opening as her fails.
        assertNull(E2eEnvelopeCodec.open(sealed, block, alice, sharedKey))
        assertNull(E2eEnvelopeCodec.open(sealed, block, bob, BinaryData.random(32)))
        assertNull(E2eEnvelopeCodec.open(sealed, block.copy(port = 8u), bob, sharedKey))
        assertNull(E2eEnvelopeCodec.open(sealed, block.copy(fromPort = 50_001u), bob, sharedKey))
        // Unsealed bytes are not an envelope, so open returns null rather than throwing.
        assertNull(E2eEnvelopeCodec.open(plain, block, bob, sharedKey))
    }

    @Test
    fun envelopeMacCoversRoutingAndKeyFields() {
        val sealed = E2eEnvelopeCodec.seal(plain, block, alice, bob, sharedKey, recipientPrekeyId = BinaryData.random(8))
        val envelope = E2eEnvelopeCodec.decodeEnvelope(sealed)!!
        assertEquals(alice, envelope.sender)
        // Treats everything before the packed envelope as the marker, taking its length as the
        // total minus the size of the repacked envelope.
        val marker = BinaryData.of(sealed.toByteArray().copyOfRange(0, sealed.size - WireCodec.pack(E2eEnvelope.serializer(), envelope).size))
        // Builds an envelope with one field changed while keeping the original MAC and ciphertext.
        fun reseal(changed: E2eEnvelope) = marker + WireCodec.pack(E2eEnvelope.serializer(), changed)
        // An unchanged resealed envelope still opens, which shows the splice itself does not break
        // opening.
        assertEquals(plain, E2eEnvelopeCodec.open(reseal(envelope), block, bob, sharedKey))
        // Changing the sender, the prekey id or the nonce each makes open return null.
        assertNull(E2eEnvelopeCodec.open(reseal(envelope.copy(sender = bob)), block, bob, sharedKey))
        assertNull(E2eEnvelopeCodec.open(reseal(envelope.copy(recipientPrekeyId = BinaryData.random(8))), block, bob, sharedKey))
        assertNull(E2eEnvelopeCodec.open(reseal(envelope.copy(nonce = BinaryData.random(24))), block, bob, sharedKey))
    }

    /**
     * Builds a rotate-init from the given signer to bob over the current shared key's id, stamped
     * with the current time.
     */
    private fun init(from: SigningSecretKey, ephemeral: DecryptingSecretKey, nonce: BinaryData): E2eRotateInit {
        val unsigned = E2eRotateInitUnsigned(
            from = PrincipalId(BinaryData.of(from.verifyingKey.keyBytes)), to = bob,
            oldKeyId = deriveSessionKeyId(sharedKey), initEphemeralPublic = BinaryData.of(ephemeral.publicKey.keyBytes),
            nonce = nonce, timestampSec = nowSec(),
        )
        // The signature covers rotateInitPayload of the unsigned fields; the signed init repeats
        // those fields and adds it.
        val signature = signRotation(from, rotateInitPayload(unsigned))
        return E2eRotateInit(
            unsigned.from, unsigned.to, unsigned.oldKeyId, unsigned.initEphemeralPublic,
            unsigned.nonce, unsigned.timestampSec, signature,
        )
    }

    @Test
    fun rotationControlsTravelSignedByTheirSender() {
        val init = init(aliceKey, DecryptingSecretKey.new(), BinaryData.random(16))
        val decoded = decodeRotationControl(encodeRotationControl(E2eRotationControl(init = init)))!!
        assertEquals(init, decoded.init)
        // The decoded init verifies under alice, but not under bob or once its nonce or timestamp
        // changes.
        assertTrue(verifyRotation(alice, rotateInitPayload(decoded.init!!.unsigned()), decoded.init.signature))
        assertFalse(verifyRotation(bob, rotateInitPayload(init.unsigned()), init.signature))
        assertFalse(verifyRotation(alice, rotateInitPayload(init.copy(nonce = BinaryData.random(16)).unsigned()), init.signature))
        assertFalse(verifyRotation(alice, rotateInitPayload(init.copy(timestampSec = init.timestampSec + 1).unsigned()), init.signature))
        // Only a payload with the control marker and a body decodes; an E2E envelope does not.
        assertNull(decodeRotationControl(BinaryData.fromUtf8("ZE2ER1")))
        // A sealed envelope is not a rotation control, so decoding gives null.
        assertNull(decodeRotationControl(E2eEnvelopeCodec.seal(plain, block, alice, bob, sharedKey)))
        // Replays are told apart by signature.
        val again = E2eRotationControl(init = init)
        // The same init gives the same replay key, while a new init with the same nonce but a new
        // ephemeral key and signature does not.
        assertEquals(again.replayKey(), E2eRotationControl(init = init).replayKey())
        assertNotEquals(again.replayKey(), E2eRotationControl(init = init(aliceKey, DecryptingSecretKey.new(), init.nonce)).replayKey())
        // With 1000 and 30 as the other arguments, 970 and 1030 pass and 969 and 1031 fail, so the
        // bound of 30 is inclusive on both sides.
        assertTrue(isFresh(970, 1000, 30) && isFresh(1030, 1000, 30))
        assertFalse(isFresh(969, 1000, 30) || isFresh(1031, 1000, 30))
    }

    @Test
    fun bothSidesDeriveTheSameRotatedKey() {
        val initSecret = DecryptingSecretKey.new()
        val ackSecret = DecryptingSecretKey.new()
        val initPublic = BinaryData.of(initSecret.publicKey.keyBytes)
        val ackPublic = BinaryData.of(ackSecret.publicKey.keyBytes)
        val oldKeyId = deriveSessionKeyId(sharedKey)
        val nonce = BinaryData.random(16)
        // Both ends pass oldKeyId, both ephemeral publics and the nonce in the same order; only
        // the principals, the secret and the remote public swap.
        fun derive(remote: PrincipalId, local: PrincipalId, secret: DecryptingSecretKey, remotePublic: BinaryData, n: BinaryData = nonce) =
            deriveRotateSharedKey(remote, local, oldKeyId, initPublic, ackPublic, n, secret.keyBytes, remotePublic.toByteArray().asUByteArray())
        // alice pairs her init secret with bob's ack public.
        val atAlice = derive(bob, alice, initSecret, ackPublic)
        assertEquals(32, atAlice.size)
        // bob pairs his ack secret with alice's init public and must reach the same key.
        assertEquals(atAlice, derive(alice, bob, ackSecret, initPublic))
        // A different nonce gives a different key.
        assertNotEquals(atAlice, derive(bob, alice, initSecret, ackPublic, BinaryData.random(16)))
        // The rotated key gets its own id, distinct from the old key's.
        assertNotEquals(oldKeyId, deriveSessionKeyId(atAlice))
    }
}
