/*
 * Builds and checks C2N handshake messages. A client hello is validated, serialized with
 * WireCodec, XOR-masked with a blake2b keystream derived from a random nonce, then packed together
 * with that nonce. A server hello takes the reverse path and is checked afterwards. Because XOR
 * masking is its own inverse, xorWithKeystream both masks and unmasks. transcriptHash and the two
 * proof builders serialize set field groups from the hellos into byte payloads.
 */
package net.sylerio.zetr.bus.protocol

import net.sylerio.crypto2.blake2b
import net.sylerio.crypto2.randomUBytes

object C2nWire {
    val UNSET_PRINCIPAL_ID: PrincipalId = PrincipalId(BinaryData.EMPTY)

    /**
     * Appended to the mask nonce before hashing, so the keystream seed differs from a plain
     * blake2b of the nonce.
     */
    private val HELLO_MASK_CONTEXT: BinaryData = BinaryData.fromUtf8("zetr:c2n:hello-mask:v1")

    fun randomNonce(size: Int = 16): BinaryData {
        require(size > 0) { "nonce size must be > 0" }
        return BinaryData.of(randomUBytes(size).asByteArray())
    }

    fun randomPadding(maxBytes: Int = 255): BinaryData {
        require(maxBytes >= 0) { "maxBytes must be >= 0" }
        if (maxBytes == 0) return BinaryData.EMPTY
        // One random byte gives a selector in 0..255, taken modulo maxBytes + 1; with maxBytes =
        // 10 a selector of 200 yields 200 % 11 = 2 bytes, and no length above 255 can come out.
        val sizeSelector = randomUBytes(1)[0].toInt() and 0xFF
        val size = sizeSelector % (maxBytes + 1)
        // A zero length returns EMPTY without asking randomUBytes for zero bytes.
        if (size == 0) return BinaryData.EMPTY
        return BinaryData.of(randomUBytes(size).asByteArray())
    }

    fun encodeClientHello(
        hello: C2nClientHello,
        maskNonce: BinaryData = randomNonce(),
    ): BinaryData {
        // Validation runs before packing, so a bad hello throws IllegalArgumentException before
        // any bytes are built.
        validateClientHello(hello)
        val payload = WireCodec.pack(C2nClientHello.serializer(), hello)
        require(maskNonce.size > 0) { "maskNonce must not be empty" }
        val masked = xorWithKeystream(payload, maskNonce)
        // The nonce travels unmasked next to the payload so the receiver can rebuild the same
        // keystream.
        return WireCodec.pack(C2nMaskedHello.serializer(), C2nMaskedHello(maskNonce, masked))
    }

    fun decodeServerHello(masked: BinaryData): C2nServerHello {
        val envelope = WireCodec.unpack(C2nMaskedHello.serializer(), masked)
        require(envelope.maskNonce.size > 0) { "maskNonce must not be empty" }
        // Unmasking must come before unpacking, since the masked bytes are not a valid
        // C2nServerHello encoding.
        val unmasked = xorWithKeystream(envelope.maskedPayload, envelope.maskNonce)
        val hello = WireCodec.unpack(C2nServerHello.serializer(), unmasked)
        require(hello.protocolVersion == 1) {
            "unsupported server hello protocolVersion: ${hello.protocolVersion}"
        }
        require(hello.serverDhPublic.size > 0) { "serverDhPublic must not be empty" }
        require(hello.helloNonce.size > 0) { "helloNonce must not be empty" }
        require(hello.selectedAuthMethod.isNotBlank()) { "selectedAuthMethod must not be blank" }
        require(hello.maxSessionAgeSec > 0) { "maxSessionAgeSec must be > 0" }
        // Only node_sig needs the signing key and proof signature; other methods skip both checks.
        if (hello.selectedAuthMethod == "node_sig") {
            require(hello.nodeSigningPublicKey != null && hello.nodeSigningPublicKey.size > 0) {
                "nodeSigningPublicKey must be present for node_sig auth"
            }
            require(hello.nodeProofSignature != null && hello.nodeProofSignature.size > 0) {
                "nodeProofSignature must be present for node_sig auth"
            }
        }
        return hello
    }

    fun transcriptHash(
        clientHello: C2nClientHello,
        serverHello: C2nServerHello,
    ): BinaryData {
        val transcript = C2nHandshakeTranscript(clientHello = clientHello, serverHello = serverHello)
        // The hash covers both full hellos, so any field change in either one changes the result.
        return WireCodec.hash(WireCodec.pack(C2nHandshakeTranscript.serializer(), transcript))
    }

    /**
     * Covers the client's identity, DH key and nonce alongside the server's DH key, nonce and
     * chosen auth method.
     */
    fun serverProofPayload(
        clientHello: C2nClientHello,
        serverHello: C2nServerHello,
    ): BinaryData = WireCodec.pack(
        C2nServerProofPayload.serializer(),
        C2nServerProofPayload(
            protocolVersion = serverHello.protocolVersion,
            clientId = clientHello.clientId,
            clientDhPublic = clientHello.clientDhPublic,
            clientHelloNonce = clientHello.helloNonce,
            serverDhPublic = serverHello.serverDhPublic,
            serverHelloNonce = serverHello.helloNonce,
            selectedAuthMethod = serverHello.selectedAuthMethod,
        ),
    )

    /**
     * Uses only client hello fields, so it can be built before any server hello exists.
     */
    fun clientProofPayload(clientHello: C2nClientHello): BinaryData = WireCodec.pack(
        C2nClientProofPayload.serializer(),
        C2nClientProofPayload(
            protocolVersion = clientHello.protocolVersion,
            clientId = clientHello.clientId,
            clientDhPublic = clientHello.clientDhPublic,
            clientHelloNonce = clientHello.helloNonce,
        ),
    )

    fun validateClientHello(hello: C2nClientHello) {
        require(hello.protocolVersion == 1) {
            "unsupported client hello protocolVersion: ${hello.protocolVersion}"
        }
        hello.endpointId?.let { endpointId ->
            require(endpointId.size > 0) { "endpointId must not be empty" }
        }
        require(hello.clientDhPublic.size > 0) { "clientDhPublic must not be empty" }
        require(hello.helloNonce.size > 0) { "helloNonce must not be empty" }
        require(hello.authMethods.isNotEmpty()) { "authMethods must not be empty" }
        // Any hello listing none is rejected, even when other methods are listed too.
        require("none" !in hello.authMethods) {
            "insecure auth method 'none' is disabled"
        }
        if ("node_sig" in hello.authMethods) {
            require(hello.clientProofSealed != null && hello.clientProofSealed.size > 0) {
                "clientProofSealed must be present for node_sig auth"
            }
        }
    }

    // XORs the payload with a keystream of blake2b(seed + counter) blocks, seed = blake2b(maskNonce + context).
    fun xorWithKeystream(payload: BinaryData, maskNonce: BinaryData): BinaryData {
        val payloadBytes = payload.toByteArray()
        val output = ByteArray(payloadBytes.size)
        // The seed mixes the nonce with the fixed context; one nonce always gives one keystream.
        val seed = blake(BinaryData.of(maskNonce.toByteArray() + HELLO_MASK_CONTEXT.toByteArray()))
        var generated = ByteArray(0)
        var generatedOffset = 0
        var blockCounter = 0
        repeat(payloadBytes.size) { index ->
            if (generatedOffset >= generated.size) {
                // Block n is blake2b(seed + counterBytes(n)); a payload longer than one hash
                // output uses block 0 for its first bytes, then block 1, and so on.
                generated = blake(BinaryData.of(seed.toByteArray() + counterBytes(blockCounter).toByteArray())).toByteArray()
                generatedOffset = 0
                blockCounter++
            }
            // XOR again with the same nonce's keystream restores the original bytes.
            output[index] = (payloadBytes[index].toInt() xor generated[generatedOffset].toInt()).toByte()
            generatedOffset++
        }
        return BinaryData.of(output)
    }

    private fun blake(data: BinaryData): BinaryData =
        BinaryData.of(blake2b(data.toByteArray().asUByteArray()).asByteArray())

    /**
     * Big-endian encoding: counter 1 gives 00 00 00 01 and 256 gives 00 00 01 00.
     */
    private fun counterBytes(counter: Int): BinaryData {
        val out = ByteArray(4)
        out[0] = (counter ushr 24).toByte()
        out[1] = (counter ushr 16).toByte()
        out[2] = (counter ushr 8).toByte()
        out[3] = counter.toByte()
        return BinaryData.of(out)
    }
}
