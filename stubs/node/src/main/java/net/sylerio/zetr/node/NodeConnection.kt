// Stand-in for the node, which is not in this repository: the node side of one C2n session.
package net.sylerio.zetr.node

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.sylerio.bintools.toDataSource
import net.sylerio.bipack.BipackDecoder
import net.sylerio.crypto2.SafeKeyExchange
import net.sylerio.crypto2.SealedBox
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nClientHello
import net.sylerio.zetr.bus.protocol.C2nCommitAckFrame
import net.sylerio.zetr.bus.protocol.C2nCommitFrame
import net.sylerio.zetr.bus.protocol.C2nDeliverFrame
import net.sylerio.zetr.bus.protocol.C2nErrorFrame
import net.sylerio.zetr.bus.protocol.C2nFrameType
import net.sylerio.zetr.bus.protocol.C2nHandshakeFinished
import net.sylerio.zetr.bus.protocol.C2nMaskedHello
import net.sylerio.zetr.bus.protocol.C2nPublishAckFrame
import net.sylerio.zetr.bus.protocol.C2nPublishFrame
import net.sylerio.zetr.bus.protocol.C2nServerHello
import net.sylerio.zetr.bus.protocol.C2nSessionCipher
import net.sylerio.zetr.bus.protocol.C2nWire
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.WireCodec
import net.sylerio.zetr.bus.protocol.WireError
import net.sylerio.zetr.bus.protocol.WireErrorCode
import net.sylerio.zetr.trace.ZetrTrace

/** The relay keeps undelivered blocks per endpoint: the client principal and its endpoint id. */
internal data class EndpointKey(val principal: PrincipalId, val endpointId: BinaryData?)

/**
 * The node side of one C2n session: handshake, then the encrypted frame loop. Everything sent
 * goes through one outbound queue, so the sequence numbers of the send direction stay in order.
 */
internal class NodeConnection(
    private val node: StandInNode,
    private val link: NodeLink,
) {
    lateinit var endpoint: EndpointKey
        private set

    val principal: PrincipalId get() = endpoint.principal

    private lateinit var cipher: C2nSessionCipher
    private val outbound = Channel<Pair<C2nFrameType, BinaryData>>(Channel.UNLIMITED)

    suspend fun run() {
        try {
            if (!runCatching { handshake() }.also(node.metrics::onHandshake).getOrThrow()) return
            coroutineScope {
                val writer = launch { writeLoop() }
                val pinger = launch {
                    while (true) {
                        delay(PING_INTERVAL_MS)
                        outbound.trySend(C2nFrameType.PING to BinaryData.EMPTY)
                    }
                }
                node.relay.attach(this@NodeConnection)
                try {
                    frameLoop()
                } finally {
                    node.relay.detach(this@NodeConnection)
                    pinger.cancel()
                    // The writer sends what is still queued (an error frame, say) and then ends.
                    outbound.close()
                    writer.join()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            trace("session ended error=${e.message}")
        } finally {
            link.close()
        }
    }

    /** Queues a block for this connection; the caller does not wait for the socket. */
    fun deliver(delivered: DeliveredClientBlock) {
        outbound.trySend(C2nFrameType.DELIVER to WireCodec.pack(C2nDeliverFrame.serializer(), C2nDeliverFrame(delivered)))
    }

    private suspend fun handshake(): Boolean {
        val first = link.receive() ?: return false
        val clientHello = decodeClientHello(first)
        require("node_sig" in clientHello.authMethods) { "client offers no node_sig auth" }
        verifyClientProof(clientHello)

        val keyExchange = SafeKeyExchange()
        val unsigned = C2nServerHello(
            serverDhPublic = BinaryData.of(keyExchange.publicKey.keyBytes),
            helloNonce = C2nWire.randomNonce(),
            selectedAuthMethod = "node_sig",
            nodeSigningPublicKey = node.nodeSigningKeyBytes,
            padding = C2nWire.randomPadding(),
        )
        // The proof covers neither the signature nor the padding, so it is made over the hello
        // as sent with the signature still absent.
        val proof = node.sign(C2nWire.serverProofPayload(clientHello, unsigned))
        val serverHello = unsigned.copy(nodeProofSignature = proof)
        link.send(encodeServerHello(serverHello))

        cipher = C2nSessionCipher(
            keyExchange.serverSessionKey(SafeKeyExchange.PublicKey(clientHello.clientDhPublic.toByteArray().asUByteArray()))
        )
        val transcriptHash = C2nWire.transcriptHash(clientHello, serverHello)
        val encryptedFinished = link.receive() ?: return false
        val (finishedType, finishedPayload) = cipher.decrypt(encryptedFinished)
        require(finishedType == C2nFrameType.HANDSHAKE_FINISHED) { "expected HANDSHAKE_FINISHED, got $finishedType" }
        val finished = WireCodec.unpack(C2nHandshakeFinished.serializer(), finishedPayload)
        require(finished.transcriptHash == transcriptHash) { "transcript mismatch" }
        link.send(
            cipher.encrypt(
                C2nFrameType.HANDSHAKE_FINISHED,
                WireCodec.pack(C2nHandshakeFinished.serializer(), C2nHandshakeFinished(transcriptHash = transcriptHash)),
            )
        )
        endpoint = EndpointKey(PrincipalId(clientHello.clientId.value), clientHello.endpointId)
        trace("handshake ok endpoint=${clientHello.endpointId?.toHex()?.take(8)}")
        return true
    }

    /** The sealed proof must be signed by the key the client id names and carry its proof payload. */
    private fun verifyClientProof(hello: C2nClientHello) {
        val sealed = requireNotNull(hello.clientProofSealed) { "missing client proof" }
        val box = BipackDecoder.decode(sealed.toByteArray().toDataSource(), SealedBox.serializer())
        require(box.signedByKeys.any { BinaryData.of(it.keyBytes) == hello.clientId.value }) {
            "client proof is not signed by the client key"
        }
        require(BinaryData.of(box.message) == C2nWire.clientProofPayload(hello)) { "client proof does not match the hello" }
    }

    /** Unmasks and checks the client hello, as C2nWire.decodeServerHello does the server's. */
    private fun decodeClientHello(masked: BinaryData): C2nClientHello {
        val envelope = WireCodec.unpack(C2nMaskedHello.serializer(), masked)
        require(envelope.maskNonce.size > 0) { "maskNonce must not be empty" }
        val unmasked = C2nWire.xorWithKeystream(envelope.maskedPayload, envelope.maskNonce)
        val hello = WireCodec.unpack(C2nClientHello.serializer(), unmasked)
        C2nWire.validateClientHello(hello)
        return hello
    }

    /** Masks the server hello the way C2nWire.encodeClientHello masks the client's. */
    private fun encodeServerHello(hello: C2nServerHello): BinaryData {
        val maskNonce = C2nWire.randomNonce()
        val masked = C2nWire.xorWithKeystream(WireCodec.pack(C2nServerHello.serializer(), hello), maskNonce)
        return WireCodec.pack(C2nMaskedHello.serializer(), C2nMaskedHello(maskNonce, masked))
    }

    /** Any frame that fails to decrypt, decode or fit the protocol ends the session with an ERROR frame. */
    private suspend fun frameLoop() {
        while (true) {
            val raw = link.receive() ?: return
            val keepGoing = try {
                val (frameType, payload) = runCatching { cipher.decrypt(raw) }
                    .onFailure { node.metrics.frameDecryptFailures.incrementAndGet() }
                    .getOrThrow()
                handleFrame(frameType, payload)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                node.metrics.malformedFrames.incrementAndGet()
                sendError(WireErrorCode.PROTOCOL_ERROR, e.message ?: "bad frame")
                false
            }
            if (!keepGoing) return
        }
    }

    /** Handles one decrypted frame; false ends the session. */
    private suspend fun handleFrame(frameType: C2nFrameType, payload: BinaryData): Boolean {
        when (frameType) {
            C2nFrameType.PUBLISH -> {
                val frame = WireCodec.unpack(C2nPublishFrame.serializer(), payload)
                val blockId = frame.presented.blockId
                // The sender's principal is stamped on the block; receivers commit it under the id
                // the sender presented.
                val stamped = frame.presented.block.copy(from = principal)
                val rpcTarget = node.route(DeliveredClientBlock(blockId, stamped))
                outbound.trySend(
                    C2nFrameType.PUBLISH_ACK to
                        WireCodec.pack(C2nPublishAckFrame.serializer(), C2nPublishAckFrame(blockId))
                )
                rpcTarget?.let { node.serveRpc(this, it, stamped) }
            }
            C2nFrameType.COMMIT -> {
                val frame = WireCodec.unpack(C2nCommitFrame.serializer(), payload)
                node.relay.commit(endpoint, frame.blockId)
                outbound.trySend(
                    C2nFrameType.COMMIT_ACK to
                        WireCodec.pack(C2nCommitAckFrame.serializer(), C2nCommitAckFrame(frame.blockId))
                )
            }
            C2nFrameType.PING -> outbound.trySend(C2nFrameType.PONG to BinaryData.EMPTY)
            C2nFrameType.PONG -> Unit
            else -> {
                sendError(WireErrorCode.PROTOCOL_ERROR, "unexpected frame type: $frameType")
                return false
            }
        }
        return true
    }

    private fun sendError(code: WireErrorCode, message: String) {
        trace("error frame code=$code message=$message")
        outbound.trySend(
            C2nFrameType.ERROR to
                WireCodec.pack(C2nErrorFrame.serializer(), C2nErrorFrame(WireError(code, message = message)))
        )
    }

    private suspend fun writeLoop() {
        for ((frameType, payload) in outbound) {
            link.send(cipher.encrypt(frameType, payload))
        }
    }

    private fun trace(message: String) {
        val who = if (this::endpoint.isInitialized) principal.value.toHex().take(8) else "?"
        ZetrTrace.log("stand-in-node", "${link.label} client=$who $message")
    }

    private companion object {
        const val PING_INTERVAL_MS = 30_000L
    }
}
