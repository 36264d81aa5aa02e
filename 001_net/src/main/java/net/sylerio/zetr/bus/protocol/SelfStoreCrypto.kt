/*
 * Builds owner-signed self-store records. Both functions work the same way. They derive the owner
 * principal id from the signing key's verifying-key bytes and build the record with an empty
 * signature. They then pack a separate signable structure that holds every record field except the
 * signature. Finally they sign those packed bytes and return a copy of the record that carries the
 * signature. A verifier must rebuild the same signable from the received record to check it.
 */
package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.SigningSecretKey

object SelfStoreCrypto {
    @JvmStatic
    fun signBlob(
        ownerSigningKey: SigningSecretKey,
        slotId: BinaryData,
        seq: Long,
        createdAtMs: Long,
        nonce: BinaryData,
        ciphertext: BinaryData,
        prevBlobHash: BinaryData?,
    ): SelfStoredBlob {
        // The owner id is the raw verifying-key bytes.
        val ownerPrincipalId = PrincipalId(BinaryData.of(ownerSigningKey.verifyingKey.keyBytes))
        // The ciphertext hash goes into the signed payload, so the signature covers both the
        // ciphertext and its stated hash.
        val ciphertextHash = WireCodec.hash(ciphertext)
        // The signature starts empty because the signable does not include it; version is not
        // passed here, so the record supplies its own value, which the signable then reads.
        val blob = SelfStoredBlob(
            ownerPrincipalId = ownerPrincipalId,
            slotId = slotId,
            seq = seq,
            createdAtMs = createdAtMs,
            prevBlobHash = prevBlobHash,
            nonce = nonce,
            ciphertext = ciphertext,
            ciphertextHash = ciphertextHash,
            ownerSignature = BinaryData.EMPTY,
        )
        // The key signs the packed signable rather than the record, so the signature never has to
        // cover itself.
        val signatureBytes = ownerSigningKey.sign(
            WireCodec.pack(
                SelfStoredBlobSignable.serializer(),
                SelfStoredBlobSignable(
                    version = blob.version,
                    ownerPrincipalId = blob.ownerPrincipalId,
                    slotId = blob.slotId,
                    seq = blob.seq,
                    createdAtMs = blob.createdAtMs,
                    prevBlobHash = blob.prevBlobHash,
                    nonce = blob.nonce,
                    ciphertext = blob.ciphertext,
                    ciphertextHash = blob.ciphertextHash,
                ),
            ).toByteArray().asUByteArray(),
        )
        // Copying keeps every signed field identical to what was signed.
        return blob.copy(ownerSignature = BinaryData.of(signatureBytes))
    }

    @JvmStatic
    fun signHead(
        ownerSigningKey: SigningSecretKey,
        slotId: BinaryData,
        latestSeq: Long,
        latestBlobHash: BinaryData?,
        updatedAtMs: Long,
        state: SelfStoredHeadState,
    ): SelfStoredHead {
        val ownerPrincipalId = PrincipalId(BinaryData.of(ownerSigningKey.verifyingKey.keyBytes))
        val head = SelfStoredHead(
            ownerPrincipalId = ownerPrincipalId,
            slotId = slotId,
            latestSeq = latestSeq,
            latestBlobHash = latestBlobHash,
            updatedAtMs = updatedAtMs,
            state = state,
            ownerSignature = BinaryData.EMPTY,
        )
        // The head signature covers the latest sequence, latest blob hash, timestamp and state
        // together.
        val signatureBytes = ownerSigningKey.sign(
            WireCodec.pack(
                SelfStoredHeadSignable.serializer(),
                SelfStoredHeadSignable(
                    version = head.version,
                    ownerPrincipalId = head.ownerPrincipalId,
                    slotId = head.slotId,
                    latestSeq = head.latestSeq,
                    latestBlobHash = head.latestBlobHash,
                    updatedAtMs = head.updatedAtMs,
                    state = head.state,
                ),
            ).toByteArray().asUByteArray(),
        )
        return head.copy(ownerSignature = BinaryData.of(signatureBytes))
    }
}
