/*
 * Runs the client side of an encrypted, authenticated session over a byte connection. connect
 * performs the handshake: it sends a hello carrying a sealed proof, checks the server's pinned
 * signing key and proof signature, derives a session cipher from the key exchange, and swaps
 * HANDSHAKE_FINISHED frames holding the transcript hash. The resulting session runs a receive loop
 * that decrypts frames, queues delivered blocks on incoming, and completes publish and commit
 * callers waiting on acks keyed by block id. A disconnect, the session-age timer or close fails
 * every pending waiter and shuts the channels, after which publish and commit throw.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import net.sylerio.crypto2.SafeKeyExchange
import net.sylerio.crypto2.SealedBox
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.VerifyingPublicKey
import net.sylerio.zetr.trace.ZetrTrace

/**
 * Instances are built only by connect, after the handshake has succeeded, so the cipher and the
 * frame channel passed in are already keyed and positioned past the handshake frames.
 */
@OptIn(ExperimentalUnsignedTypes::class)
class C2nClientSession private constructor(
    override val clientId: BinaryData,
    override val authenticationSigningKey: SigningSecretKey,
    private val connection: C2nByteConnection,
    private val cipher: C2nSessionCipher,
    private val incomingFrames: ReceiveChannel<BinaryData>,
    private val maxSessionAgeSec: Long,
    private val scope: CoroutineScope,
) : AuthenticatedClientSession {
    /**
     * State only moves forward: CONNECTED to DISCONNECTED through markDisconnected, or to CLOSED
     * through close; nothing sets it back to CONNECTED.
     */
    private val state = MutableStateFlow(ConnectionState.CONNECTED)
    override val connectionState: StateFlow<ConnectionState> = state

    /**
     * Unlimited capacity means send in the receive loop never suspends, so acks keep being
     * processed even when nobody collects incoming.
     */
    private val incomingBlocks = Channel<DeliveredClientBlock>(Channel.UNLIMITED)
    override val incoming: Flow<DeliveredClientBlock> = incomingBlocks.receiveAsFlow()
    /**
     * Serializes encrypt-then-send so two frames from publish, commit and PONG replies cannot
     * interleave their encryption and writes.
     */
    private val sendMutex = Mutex()
    private val waitersMutex = Mutex()
    /**
     * A list per block id lets several callers publish or commit the same block at once; one ack
     * for that id completes all of them.
     */
    private val pendingPublish = mutableMapOf<BlockId, MutableList<Channel<C2nPublishAckFrame>>>()
    private val pendingCommit = mutableMapOf<BlockId, MutableList<Channel<C2nCommitAckFrame>>>()

    /**
     * Whether the loop ends normally or by an exception, the session is marked disconnected unless
     * close already set CLOSED, in which case nothing more is done here.
     */
    private val receiveJob: Job = scope.launch {
        runCatching { receiveLoop() }
            .onFailure { err ->
                if (state.value == ConnectionState.CONNECTED) {
                    val reason = err.message ?: "connection closed"
                    trace("receive-loop ended reason=$reason")
                    markDisconnected(reason)
                }
            }
            .onSuccess {
                if (state.value == ConnectionState.CONNECTED) {
                    val reason = "connection closed"
                    trace("receive-loop ended reason=$reason")
                    markDisconnected(reason)
                }
            }
    }

    /**
     * The timer runs in milliseconds, so a server limit of 3600 seconds becomes a 3,600,000 ms
     * delay; close cancels it.
     */
    private val sessionAgeJob: Job = scope.launch {
        delay(maxSessionAgeSec * 1000L)
        if (state.value == ConnectionState.CONNECTED) {
            markDisconnected("session age exceeded")
        }
    }

    override suspend fun publish(block: ClientBlock): BlockId {
        ensureConnected()
        // The sender field is always replaced with the unset principal before the block goes on
        // the wire.
        val wireBlock = block.copy(from = C2nWire.UNSET_PRINCIPAL_ID)
        val presented = C2nPresentedClientBlock(wireBlock.blockId, wireBlock)
        // Capacity 1 lets the receive loop and failAllWaiters deliver the single ack with trySend
        // without suspending while holding waitersMutex.
        val waiter = Channel<C2nPublishAckFrame>(1)
        // The waiter is registered before the frame is sent so that an ack arriving at once still
        // finds it; registering afterwards could lose the ack and leave receive() waiting forever.
        // Checked again under the lock: a disconnect has already failed every registered waiter.
        waitersMutex.withLock { ensureConnected(); pendingPublish.getOrPut(presented.blockId) { mutableListOf() }.add(waiter) }
        sendEncrypted(C2nFrameType.PUBLISH, WireCodec.pack(C2nPublishFrame.serializer(), C2nPublishFrame(presented)))
        // Resumes on the server's ack or on the failure ack that failAllWaiters sends on
        // disconnect or close.
        val ack = waiter.receive()
        // A failure ack from a disconnect carries PEER_UNAVAILABLE, so a waiting publish throws
        // here rather than returning.
        ack.error?.let { throw C2nProtocolException("publish rejected: ${it.message}", it) }
        return presented.blockId
    }

    override suspend fun commit(blockId: BlockId) {
        ensureConnected()
        val waiter = Channel<C2nCommitAckFrame>(1)
        // Same register-then-send order as publish, for the same reason.
        waitersMutex.withLock { ensureConnected(); pendingCommit.getOrPut(blockId) { mutableListOf() }.add(waiter) }
        sendEncrypted(C2nFrameType.COMMIT, WireCodec.pack(C2nCommitFrame.serializer(), C2nCommitFrame(blockId)))
        val ack = waiter.receive()
        ack.error?.let { throw C2nProtocolException("commit rejected: ${it.message}", it) }
    }

    /**
     * Setting CLOSED first makes the receive job's handlers and markDisconnected skip their work,
     * so close alone tears down the channels, waiters and connection; a second call returns at
     * once.
     */
    override suspend fun close() {
        if (state.value == ConnectionState.CLOSED) return
        state.value = ConnectionState.CLOSED
        sessionAgeJob.cancel()
        incomingFrames.cancel()
        incomingBlocks.close()
        failAllWaiters(WireError(WireErrorCode.PEER_UNAVAILABLE, message = "c2n session closed"))
        receiveJob.cancelAndJoin()
        runCatching { connection.close() }
    }

    /**
     * The loop ends normally when the frame channel closes; a decrypt or decode failure, an ERROR
     * frame or an unknown frame type propagates to receiveJob, which treats it as a disconnect.
     */
    private suspend fun receiveLoop() {
        for (rawFrame in incomingFrames) {
            yield()
            val (frameType, payload) = cipher.decrypt(rawFrame)
            yield()
            when (frameType) {
                C2nFrameType.DELIVER -> {
                    val frame = WireCodec.unpack(C2nDeliverFrame.serializer(), payload)
                    yield()
                    incomingBlocks.send(frame.delivered)
                }
                C2nFrameType.PUBLISH_ACK -> {
                    val ack = WireCodec.unpack(C2nPublishAckFrame.serializer(), payload)
                    yield()
                    waitersMutex.withLock {
                        // remove takes every waiter for that id at once; an ack for an id with no
                        // waiter gives an empty list and is ignored.
                        for (waiter in pendingPublish.remove(ack.blockId).orEmpty()) {
                            yield()
                            waiter.trySend(ack)
                        }
                    }
                }
                C2nFrameType.COMMIT_ACK -> {
                    val ack = WireCodec.unpack(C2nCommitAckFrame.serializer(), payload)
                    yield()
                    waitersMutex.withLock {
                        for (waiter in pendingCommit.remove(ack.blockId).orEmpty()) {
                            yield()
                            waiter.trySend(ack)
                        }
                    }
                }
                // The PONG goes through sendEncrypted so it is ordered with other outgoing frames
                // under the same lock.
                C2nFrameType.PING -> sendEncrypted(C2nFrameType.PONG, BinaryData.EMPTY)
                C2nFrameType.PONG -> Unit
                // The exception message becomes the disconnect reason recorded by receiveJob.
                C2nFrameType.ERROR -> {
                    val err = WireCodec.unpack(C2nErrorFrame.serializer(), payload)
                    yield()
                    throw C2nProtocolException("received protocol error: ${err.error.message}")
                }
                else -> throw C2nProtocolException("unexpected client frame type: $frameType")
            }
        }
    }

    private suspend fun sendEncrypted(frameType: C2nFrameType, payload: BinaryData) {
        sendMutex.withLock {
            connection.send(cipher.encrypt(frameType, payload))
        }
    }

    private suspend fun failAllWaiters(error: WireError) {
        waitersMutex.withLock {
            for (waiter in pendingPublish.values.flatten()) {
                yield()
                // publish and commit only read the error of this ack, so the empty block id is
                // never used.
                waiter.trySend(C2nPublishAckFrame(BlockId(BinaryData.EMPTY), error))
            }
            for (waiter in pendingCommit.values.flatten()) {
                yield()
                waiter.trySend(C2nCommitAckFrame(BlockId(BinaryData.EMPTY), error))
            }
            // Clearing after notifying means a late ack from the server finds no waiter and is
            // dropped.
            pendingPublish.clear()
            pendingCommit.clear()
        }
    }

    /**
     * The state check makes this run at most once, and not at all after close.
     */
    private suspend fun markDisconnected(reason: String) {
        if (state.value != ConnectionState.CONNECTED) return
        state.value = ConnectionState.DISCONNECTED
        failAllWaiters(WireError(WireErrorCode.PEER_UNAVAILABLE, message = reason))
        incomingFrames.cancel()
        incomingBlocks.close()
        runCatching { connection.close() }
    }

    private fun ensureConnected() {
        if (state.value != ConnectionState.CONNECTED) {
            throw ConnectionUnavailableException("connection is not available: ${state.value}")
        }
    }

    private fun trace(message: String) {
        // Only the first eight hex characters, four bytes, of the client id are logged.
        ZetrTrace.log("c2n-client-session", "client=${clientId.toHex().take(8)} $message")
    }

    companion object {
        suspend fun connect(
            scope: CoroutineScope,
            connection: C2nByteConnection,
            clientSigningKey: SigningSecretKey,
            expectedNodeSigningKey: BinaryData,
            endpointId: BinaryData? = null,
        ): C2nClientSession {
            // The client id is the raw verifying-key bytes of the client's signing key.
            val derivedClientId = ClientId(BinaryData.of(clientSigningKey.verifyingKey.keyBytes))
            return connectNodeSig(scope, connection, derivedClientId, expectedNodeSigningKey, clientSigningKey, endpointId)
        }

        private suspend fun connectNodeSig(
            scope: CoroutineScope,
            connection: C2nByteConnection,
            clientId: ClientId,
            expectedNodeSigningKey: BinaryData,
            clientSigningKey: SigningSecretKey,
            endpointId: BinaryData?,
        ): C2nClientSession {
            // The same channel carries the handshake replies and is then handed to the session as
            // its frame source.
            val incoming = scope.incomingChannel(connection)
            val clientKeyExchange = SafeKeyExchange()
            val unsignedClientHello = C2nClientHello(
                clientId = clientId,
                clientDhPublic = BinaryData.of(clientKeyExchange.publicKey.keyBytes),
                helloNonce = C2nWire.randomNonce(),
                authMethods = listOf("node_sig"),
                clientProofSealed = null,
                padding = C2nWire.randomPadding(),
                endpointId = endpointId,
            )
            // The proof is computed over the hello while clientProofSealed is still null and is added to
            // it afterwards.
            val proofPayload = C2nWire.clientProofPayload(unsignedClientHello)
            yield()
            val clientProof = BinaryData.of(
                SealedBox.create(proofPayload.toByteArray().asUByteArray(), clientSigningKey).encoded
            )
            yield()
            val clientHello = unsignedClientHello.copy(clientProofSealed = clientProof)
            val clientHelloBytes = C2nWire.encodeClientHello(clientHello)
            connection.send(clientHelloBytes)

            val serverHelloBytes = incoming.receive()
            yield()
            val serverHello = C2nWire.decodeServerHello(serverHelloBytes)
            yield()
            // Each check below fails with IllegalArgumentException from require; the connection is
            // not closed here, so the caller must handle it.
            require(serverHello.selectedAuthMethod == "node_sig") {
                "unsupported auth method selected by server: ${serverHello.selectedAuthMethod}"
            }
            val serverSigningKey = requireNotNull(serverHello.nodeSigningPublicKey) { "missing nodeSigningPublicKey in server hello" }
            // The server key must equal the key the caller expected, which pins the node identity.
            require(serverSigningKey == expectedNodeSigningKey) { "server signing public key mismatch" }
            val serverProof = requireNotNull(serverHello.nodeProofSignature) { "missing nodeProofSignature in server hello" }
            val verifier = VerifyingPublicKey(serverSigningKey.toByteArray().asUByteArray())
            // The transcript covers the client hello including its proof, so the signature binds
            // the server's reply to this exact hello.
            val transcript = C2nWire.serverProofPayload(clientHello, serverHello)
            yield()
            require(
                verifier.verify(serverProof.toByteArray().asUByteArray(), transcript.toByteArray().asUByteArray())
            ) { "invalid node proof signature" }
            yield()
            val cipher = C2nSessionCipher(
                clientKeyExchange.clientSessionKey(
                    SafeKeyExchange.PublicKey(serverHello.serverDhPublic.toByteArray().asUByteArray())
                )
            )
            // The client sends its hash first, then requires the server's HANDSHAKE_FINISHED to
            // carry an identical hash, which also proves both sides derived the same cipher.
            val transcriptHash = C2nWire.transcriptHash(clientHello, serverHello)
            yield()
            connection.send(
                cipher.encrypt(
                    C2nFrameType.HANDSHAKE_FINISHED,
                    WireCodec.pack(C2nHandshakeFinished.serializer(), C2nHandshakeFinished(transcriptHash = transcriptHash)),
                )
            )
            val encryptedFinished = incoming.receive()
            val (finishedType, finishedPayload) = cipher.decrypt(encryptedFinished)
            yield()
            require(finishedType == C2nFrameType.HANDSHAKE_FINISHED) {
                "expected HANDSHAKE_FINISHED, got $finishedType"
            }
            val finished = WireCodec.unpack(C2nHandshakeFinished.serializer(), finishedPayload)
            yield()
            require(finished.transcriptHash == transcriptHash) { "transcript mismatch" }
            // The session age limit comes from the server hello and starts the session's timer.
            return C2nClientSession(clientId.value, clientSigningKey, connection, cipher, incoming, serverHello.maxSessionAgeSec, scope)
        }

    }
}
