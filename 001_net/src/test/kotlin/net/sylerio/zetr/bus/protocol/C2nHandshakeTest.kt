/*
 * Tests the client side of the C2n handshake against a node written inline from C2nWire's helpers.
 * runHandshake links the two sides with a pair of in-memory channels. It runs serve and
 * C2nClientSession.connect as concurrent coroutines and hands a shared Node holder to each test's
 * check. serve reads the masked client hello and checks its sealed proof. It then replies with a
 * signed, masked server hello and swaps HANDSHAKE_FINISHED frames under the derived session
 * cipher. Each refusal test changes one input, either the pinned key or an argument of serve, and
 * reads the client's error message.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.sylerio.bintools.toDataSource
import net.sylerio.bipack.BipackDecoder
import net.sylerio.crypto2.SafeKeyExchange
import net.sylerio.crypto2.SealedBox
import net.sylerio.crypto2.SigningSecretKey

/** Hello masking, the handshake transcript and both proofs, driven through C2nClientSession.connect. */
class C2nHandshakeTest {
    /**
     * Fresh keys per test instance; the client key's public bytes become the client id.
     */
    private val clientKey = SigningSecretKey.new()
    private val nodeKey = SigningSecretKey.new()
    private val nodeKeyBytes = BinaryData.of(nodeKey.verifyingKey.keyBytes)

    /**
     * The client DH public key and the sealed proof are random here; only the fields the masking
     * and transcript tests read need real values.
     */
    private fun hello() = C2nClientHello(
        clientId = ClientId(BinaryData.of(clientKey.verifyingKey.keyBytes)),
        clientDhPublic = BinaryData.random(32),
        helloNonce = C2nWire.randomNonce(),
        authMethods = listOf("node_sig"),
        clientProofSealed = BinaryData.random(8),
    )

    @Test
    fun helloIsMaskedWithANonceBoundKeystream() {
        val hello = hello()
        // Decodes the outer envelope, which carries the mask nonce next to the masked hello bytes.
        val envelope = WireCodec.unpack(C2nMaskedHello.serializer(), C2nWire.encodeClientHello(hello))
        val clientId = hello.clientId.value.toByteArray()
        val masked = envelope.maskedPayload.toByteArray()
        // The client id must not be readable on the wire.
        assertTrue((0..masked.size - clientId.size).none { masked.copyOfRange(it, it + clientId.size).contentEquals(clientId) })
        // XOR with the keystream from the same nonce undoes the mask and gives back the original
        // hello.
        val unmasked = C2nWire.xorWithKeystream(envelope.maskedPayload, envelope.maskNonce)
        assertEquals(hello, WireCodec.unpack(C2nClientHello.serializer(), unmasked))
        // Keystream blocks differ from one another and from one nonce to the next.
        val zeros = BinaryData.of(ByteArray(64))
        // XOR with 64 zero bytes yields the bare keystream, so its first two 32-byte blocks can be
        // compared.
        val stream = C2nWire.xorWithKeystream(zeros, envelope.maskNonce).toByteArray()
        assertNotEquals(stream.copyOfRange(0, 32).toList(), stream.copyOfRange(32, 64).toList())
        // The same zeros under a fresh nonce must give a different stream.
        assertNotEquals(BinaryData.of(stream), C2nWire.xorWithKeystream(zeros, C2nWire.randomNonce()))
        // A hello offering "none" next to "node_sig" is refused when encoded, with
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> {
            C2nWire.encodeClientHello(hello.copy(authMethods = listOf("node_sig", "none")))
        }
    }

    @Test
    fun transcriptAndProofPayloadsBindTheirFields() {
        val client = hello()
        val server = C2nServerHello(serverDhPublic = BinaryData.random(32), helloNonce = C2nWire.randomNonce())
        // The hash is deterministic for equal hellos, yet changes when only the client padding or
        // the server's maxSessionAgeSec changes.
        val hash = C2nWire.transcriptHash(client, server)
        assertEquals(hash, C2nWire.transcriptHash(client, server))
        assertNotEquals(hash, C2nWire.transcriptHash(client.copy(padding = BinaryData.random(3)), server))
        assertNotEquals(hash, C2nWire.transcriptHash(client, server.copy(maxSessionAgeSec = 60)))
        // The server proof payload changes with the client's hello nonce and with the server DH
        // public key.
        val serverProof = C2nWire.serverProofPayload(client, server)
        assertNotEquals(serverProof, C2nWire.serverProofPayload(client.copy(helloNonce = C2nWire.randomNonce()), server))
        assertNotEquals(serverProof, C2nWire.serverProofPayload(client, server.copy(serverDhPublic = BinaryData.random(32))))
        // The client proof is made before the sealed proof is added, so that field stays out of it.
        assertEquals(C2nWire.clientProofPayload(client), C2nWire.clientProofPayload(client.copy(clientProofSealed = null)))
        // Two separately built hellos differ in nonce and keys, so their proof payloads differ.
        assertNotEquals(C2nWire.clientProofPayload(client), C2nWire.clientProofPayload(hello()))
    }

    @Test
    fun handshakeAgreesOnKeysAndCarriesFrames() = runHandshake { node ->
        val session = node.client.await()
        node.served.await()
        assertEquals(ConnectionState.CONNECTED, session.connectionState.value)
        // The session's clientId is the client signing public key, as placed in the hello.
        assertEquals(BinaryData.of(clientKey.verifyingKey.keyBytes), session.clientId)
        // The session answers a PING from the node under the agreed cipher.
        node.toClient.send(node.cipher.encrypt(C2nFrameType.PING, BinaryData.EMPTY))
        // The node decrypts with the cipher built in serve, so a PONG reply shows both sides hold
        // the same session key.
        assertEquals(C2nFrameType.PONG, node.cipher.decrypt(node.toNode.receive()).first)
        session.close()
    }

    @Test
    fun handshakeRefusesAnotherNodeKey() = runHandshake(pinned = BinaryData.of(SigningSecretKey.new().verifyingKey.keyBytes)) { node ->
        assertEquals("server signing public key mismatch", assertFailsWith<IllegalArgumentException> { node.client.await() }.message)
    }

    @Test
    fun handshakeRefusesAProofOverOtherHellos() = runHandshake(proofOver = { it.copy(helloNonce = C2nWire.randomNonce()) }) { node ->
        assertEquals("invalid node proof signature", assertFailsWith<IllegalArgumentException> { node.client.await() }.message)
    }

    @Test
    fun handshakeRefusesAnotherTranscript() = runHandshake(finishedHash = BinaryData.random(32)) { node ->
        assertEquals("transcript mismatch", assertFailsWith<IllegalArgumentException> { node.client.await() }.message)
    }

    /**
     * State shared by the test body and serve: the two one-way channels, plus the deferred results
     * and the node cipher, which are set later.
     */
    private class Node(val toNode: Channel<BinaryData>, val toClient: Channel<BinaryData>) {
        lateinit var client: Deferred<C2nClientSession>
        lateinit var served: Deferred<Unit>
        lateinit var cipher: C2nSessionCipher
    }

    /**
     * The node side of the handshake, written from C2nWire's helpers: it checks the client's sealed
     * proof and its HANDSHAKE_FINISHED, and can sign [proofOver] a changed client hello or answer
     * with [finishedHash].
     */
    private fun runHandshake(
        pinned: BinaryData = nodeKeyBytes,
        proofOver: (C2nClientHello) -> C2nClientHello = { it },
        finishedHash: BinaryData? = null,
        check: suspend (Node) -> Unit,
    ) = runBlocking {
        // With SupervisorJob, one failed async does not cancel the other, so a refused handshake
        // surfaces only through node.client.await().
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Unlimited channels, so no send ever suspends waiting for the other side.
        val node = Node(Channel(Channel.UNLIMITED), Channel(Channel.UNLIMITED))
        // The client's connection reads what the node sends and writes into the node's inbox;
        // close ends only the client-to-node channel.
        val connection = object : C2nByteConnection {
            override val incoming = node.toClient.receiveAsFlow()
            override suspend fun send(frame: BinaryData) = node.toNode.send(frame)
            override suspend fun close() { node.toNode.close() }
        }
        node.served = scope.async { serve(node, proofOver, finishedHash) }
        // connect gets the pinned key to compare against the key in the server hello.
        node.client = scope.async { C2nClientSession.connect(scope, connection, clientKey, pinned) }
        try {
            // Ten seconds bound a handshake that stalls.
            withTimeout(10_000) { check(node) }
        } finally {
            // Cancels both coroutines, including a serve still waiting for a frame after the
            // client gave up.
            scope.cancel()
        }
    }

    private suspend fun serve(node: Node, proofOver: (C2nClientHello) -> C2nClientHello, finishedHash: BinaryData?) {
        // Reverses the client's masking: unpack the envelope, XOR with the keystream from its
        // nonce, then unpack the hello.
        val envelope = WireCodec.unpack(C2nMaskedHello.serializer(), node.toNode.receive())
        val clientHello = WireCodec.unpack(
            C2nClientHello.serializer(),
            C2nWire.xorWithKeystream(envelope.maskedPayload, envelope.maskNonce),
        )
        C2nWire.validateClientHello(clientHello)
        // The sealed proof must be signed by the client id key alone and carry the client proof
        // payload as its message.
        val proof = BipackDecoder.decode(clientHello.clientProofSealed!!.toByteArray().toDataSource(), SealedBox.serializer())
        assertEquals(setOf(clientHello.clientId.value), proof.signedByKeys.map { BinaryData.of(it.keyBytes) }.toSet())
        assertEquals(C2nWire.clientProofPayload(clientHello), BinaryData.of(proof.message))

        // The node's ephemeral exchange; its public key goes into the server hello.
        val exchange = SafeKeyExchange()
        val unsigned = C2nServerHello(
            serverDhPublic = BinaryData.of(exchange.publicKey.keyBytes),
            helloNonce = C2nWire.randomNonce(),
            selectedAuthMethod = "node_sig",
            nodeSigningPublicKey = nodeKeyBytes,
        )
        // Signs the proof payload over the possibly altered client hello and the unsigned server
        // hello, then adds the signature by copy.
        val signature = nodeKey.sign(C2nWire.serverProofPayload(proofOver(clientHello), unsigned).toByteArray().asUByteArray())
        val serverHello = unsigned.copy(nodeProofSignature = BinaryData.of(signature))
        // The server hello is masked with a fresh nonce of its own, in the same way as the client
        // hello.
        val maskNonce = C2nWire.randomNonce()
        val masked = C2nWire.xorWithKeystream(WireCodec.pack(C2nServerHello.serializer(), serverHello), maskNonce)
        // The cipher is set before the masked hello goes out, so it is ready before the client can
        // send its first encrypted frame.
        node.cipher = C2nSessionCipher(
            exchange.serverSessionKey(SafeKeyExchange.PublicKey(clientHello.clientDhPublic.toByteArray().asUByteArray()))
        )
        node.toClient.send(WireCodec.pack(C2nMaskedHello.serializer(), C2nMaskedHello(maskNonce, masked)))

        // The transcript covers the signed server hello, the one the client received.
        val transcript = C2nWire.transcriptHash(clientHello, serverHello)
        // The first encrypted frame from the client must be HANDSHAKE_FINISHED carrying that same
        // transcript hash.
        val (type, payload) = node.cipher.decrypt(node.toNode.receive())
        assertEquals(C2nFrameType.HANDSHAKE_FINISHED, type)
        assertEquals(transcript, WireCodec.unpack(C2nHandshakeFinished.serializer(), payload).transcriptHash)
        // Echoes the real transcript unless a test supplied finishedHash to force a mismatch.
        val reply = C2nHandshakeFinished(transcriptHash = finishedHash ?: transcript)
        node.toClient.send(node.cipher.encrypt(C2nFrameType.HANDSHAKE_FINISHED, WireCodec.pack(C2nHandshakeFinished.serializer(), reply)))
    }
}
