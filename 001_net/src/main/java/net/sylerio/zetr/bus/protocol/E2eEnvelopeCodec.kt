/*
 * Wraps a payload in a marked, encrypted and authenticated envelope, and unwraps it again. seal
 * draws a random nonce and derives a key from the shared key, both principal ids and the block's
 * two ports. It then encrypts, computes a blake2b MAC over every envelope field plus the
 * ciphertext, and puts the marker in front of the packed envelope. open reverses this: it checks
 * the marker, unpacks, rejects other recipients, compares the MAC and only then decrypts. Both
 * sides need the same shared key and a block with the same port and fromPort, because the ports
 * feed the key and the MAC but are not stored in the envelope.
 */
package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.SymmetricKey
import net.sylerio.crypto2.blake2b

object E2eEnvelopeCodec {
    // Prefix that marks a payload as an end-to-end protected envelope
    private val marker = BinaryData.fromUtf8("ZE2E1")
    private val macDomain = BinaryData.fromUtf8("zetr:e2e:mac:v1")

    /**
     * Requires at least one byte after the marker, so a payload that is only the marker is not
     * treated as protected.
     */
    private fun BinaryData.isProtectedPayload(): Boolean =
        size > marker.size && toByteArray().copyOfRange(0, marker.size).contentEquals(marker.toByteArray())

    fun seal(
        plainPayload: BinaryData,
        block: ClientBlock,
        sender: PrincipalId,
        recipient: PrincipalId,
        sharedKey: BinaryData,
        senderEphemeralPublic: BinaryData? = null,
        recipientPrekeyId: BinaryData? = null,
        recipientPrekeyClaimId: BinaryData? = null,
        wrappedSharedKey: BinaryData? = null,
    ): BinaryData {
        // Each call draws a fresh nonce, which travels inside the envelope so that open can
        // decrypt.
        val nonce = BinaryData.random(SymmetricKey.nonceLength)
        val keyMaterial = deriveWrapKey(sharedKey, sender, recipient, block.port, block.fromPort)
        val ciphertext = BinaryData.of(
            SymmetricKey(keyMaterial.toByteArray().asUByteArray()).encryptWithNonce(
                plainPayload.toByteArray().asUByteArray(),
                nonce.toByteArray().asUByteArray(),
            ),
        )
        // The MAC covers the ciphertext rather than the plaintext, so open can reject a changed
        // envelope before it decrypts anything.
        val mac = buildMac(
            sender = sender,
            recipient = recipient,
            senderEphemeralPublic = senderEphemeralPublic,
            recipientPrekeyId = recipientPrekeyId,
            recipientPrekeyClaimId = recipientPrekeyClaimId,
            wrappedSharedKey = wrappedSharedKey,
            nonce = nonce,
            ciphertext = ciphertext,
            sharedKey = sharedKey,
            port = block.port,
            fromPort = block.fromPort,
        )
        // The output is the marker bytes followed by the packed envelope; open and decodeEnvelope
        // strip exactly marker.size bytes before unpacking.
        return marker + WireCodec.pack(
            E2eEnvelope.serializer(),
            E2eEnvelope(
                sender = sender,
                recipient = recipient,
                senderEphemeralPublic = senderEphemeralPublic,
                recipientPrekeyId = recipientPrekeyId,
                recipientPrekeyClaimId = recipientPrekeyClaimId,
                wrappedSharedKey = wrappedSharedKey,
                nonce = nonce,
                ciphertext = ciphertext,
                mac = mac,
            ),
        )
    }

    fun open(
        payload: BinaryData,
        block: ClientBlock,
        myId: PrincipalId,
        sharedKey: BinaryData,
    ): BinaryData? {
        // Every failure returns null: a missing marker, an envelope that will not unpack, the
        // wrong recipient, a MAC mismatch or failed decryption, so callers cannot tell these cases
        // apart.
        if (!payload.isProtectedPayload()) return null
        val envelope = runCatching {
            WireCodec.unpack(
                E2eEnvelope.serializer(),
                BinaryData.of(payload.toByteArray().copyOfRange(marker.size, payload.size)),
            )
        }.getOrNull() ?: return null
        if (envelope.recipient != myId) return null
        val expectedMac = buildMac(
            sender = envelope.sender,
            recipient = envelope.recipient,
            senderEphemeralPublic = envelope.senderEphemeralPublic,
            recipientPrekeyId = envelope.recipientPrekeyId,
            recipientPrekeyClaimId = envelope.recipientPrekeyClaimId,
            wrappedSharedKey = envelope.wrappedSharedKey,
            nonce = envelope.nonce,
            ciphertext = envelope.ciphertext,
            sharedKey = sharedKey,
            port = block.port,
            fromPort = block.fromPort,
        )
        // Decryption runs only after the MAC matches.
        if (!constantTimeEquals(expectedMac, envelope.mac)) return null
        val keyMaterial = deriveWrapKey(sharedKey, envelope.sender, envelope.recipient, block.port, block.fromPort)
        return runCatching {
            BinaryData.of(
                SymmetricKey(keyMaterial.toByteArray().asUByteArray()).decryptWithNonce(
                    envelope.ciphertext.toByteArray().asUByteArray(),
                    envelope.nonce.toByteArray().asUByteArray(),
                ),
            )
        }.getOrNull()
    }

    /**
     * Parses the envelope without any recipient or MAC check, so its fields are unverified.
     */
    fun decodeEnvelope(payload: BinaryData): E2eEnvelope? {
        if (!payload.isProtectedPayload()) return null
        return runCatching {
            WireCodec.unpack(
                E2eEnvelope.serializer(),
                BinaryData.of(payload.toByteArray().copyOfRange(marker.size, payload.size)),
            )
        }.getOrNull()
    }

    /**
     * Example: port 43046 and fromPort 7 append the text "43046:7" to the seed before hashing, and
     * the first 32 bytes of the hash become the symmetric key.
     */
    private fun deriveWrapKey(
        sharedKey: BinaryData,
        sender: PrincipalId,
        recipient: PrincipalId,
        port: UShort,
        fromPort: UShort,
    ): BinaryData =
        (BinaryData.fromUtf8("zetr:e2e:wrap:v1") + sharedKey + sender.bytes + recipient.bytes)
            .let { seed -> WireCodec.hash(seed + BinaryData.fromUtf8("$port:$fromPort")) }
            .take(32)

    /**
     * A null optional field adds no bytes, so seal and open must pass the same fields; including
     * sharedKey in the input makes the digest keyed.
     */
    private fun buildMac(
        sender: PrincipalId,
        recipient: PrincipalId,
        senderEphemeralPublic: BinaryData?,
        recipientPrekeyId: BinaryData?,
        recipientPrekeyClaimId: BinaryData?,
        wrappedSharedKey: BinaryData?,
        nonce: BinaryData,
        ciphertext: BinaryData,
        sharedKey: BinaryData,
        port: UShort,
        fromPort: UShort,
    ): BinaryData =
        blake2b(
            (macDomain + sharedKey + sender.bytes + recipient.bytes +
                (senderEphemeralPublic ?: BinaryData.EMPTY) +
                (recipientPrekeyId ?: BinaryData.EMPTY) +
                (recipientPrekeyClaimId ?: BinaryData.EMPTY) +
                (wrappedSharedKey ?: BinaryData.EMPTY) +
                BinaryData.fromUtf8("$port:$fromPort") + nonce + ciphertext).toByteArray().asUByteArray(),
        ).let { BinaryData.of(it) }

    // Compares without an early exit so timing does not reveal the mismatch position
    private fun constantTimeEquals(left: BinaryData, right: BinaryData): Boolean {
        val l = left.toByteArray()
        val r = right.toByteArray()
        val max = maxOf(l.size, r.size)
        // Starting from the XOR of the lengths makes inputs of different lengths fail, and the
        // shorter input is padded with zeros. Example: [1,2] against [1,2,0] starts at 2 xor 3 =
        // 1, so the result is false.
        var diff = l.size xor r.size
        for (i in 0 until max) {
            val lv = if (i < l.size) l[i].toInt() and 0xFF else 0
            val rv = if (i < r.size) r[i].toInt() and 0xFF else 0
            diff = diff or (lv xor rv)
        }
        return diff == 0
    }
}
