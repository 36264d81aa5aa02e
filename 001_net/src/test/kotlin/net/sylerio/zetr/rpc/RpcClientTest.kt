/*
 * Checks RpcClient end to end against an in-memory ClientSession that plays the node. withNode
 * decodes each published block as a SIGNED invocation, records it in seen, and delivers the answer
 * function's reply back to the sender's port. The helpers ok, plain and sealed build replies as
 * either a PLAIN frame or a SIGNED SealedBox, so tests can vary who signs the reply and what the
 * result is. The tests cover serial numbering, signer identity, rejection of replies not signed by
 * the node, RemoteException mapping, and a retry after a "server-busy" error.
 */
package net.sylerio.zetr.rpc

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import net.sylerio.bintools.toDataSource
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.crypto2.SealedBox
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.toBinaryData

/** RPC invocation and result coding, and the rule that a signed reply must come from the expected node. */
class RpcClientTest {
    /**
     * Signs every invocation the client sends; decodeInvocation reports its key among the signers.
     */
    private val clientKey = SigningSecretKey.new()
    /**
     * Signs the node's replies, and only replies sealed with this key are accepted.
     */
    private val nodeKey = SigningSecretKey.new()
    /**
     * The principal RpcClient is told to expect; publish also sends replies from it.
     */
    private val nodeId = PrincipalId(BinaryData.of(nodeKey.verifyingKey.keyBytes))
    /**
     * The test.echo command, with String serializers for all three coded types.
     */
    private val echo = Command("test.echo", String.serializer(), String.serializer(), String.serializer())

    /** What the node saw of one invocation: the call and the principals that signed it. */
    private data class Seen(val invocation: Command.Invocation, val signers: Set<BinaryData>)

    @Test
    fun signedInvocationGetsTheNodesResult() = withNode({ seen ->
        val args = BipackDecoder.decode(String.serializer(), seen.invocation.packedArgs.toByteArray())
        // Decodes the packed argument and replies "echo:" plus it, sealed by the node key, so "a"
        // comes back as "echo:a".
        sealed(ok(seen, "echo:$args"), nodeKey)
    }) { rpc, seen ->
        assertEquals("echo:a", rpc.exec(echo, "a"))
        assertEquals("echo:b", rpc.exec(echo, "b"))
        // Both calls carry the same command id, and serials count up from 0 per call.
        assertEquals(listOf(echo.packedId, echo.packedId), seen.map { it.invocation.packedCommandId })
        assertEquals(listOf(0u, 1u), seen.map { it.invocation.serial })
        // The invocation carries exactly one signer, the client's own key.
        assertEquals(setOf(BinaryData.of(clientKey.verifyingKey.keyBytes)), seen.first().signers)
    }

    @Test
    fun replyNotSignedByTheNodeIsRefused() {
        // An unsigned PLAIN reply fails with this exact message.
        withNode({ seen -> plain(ok(seen, "x")) }) { rpc, _ ->
            assertEquals("signed rpc response required", assertFailsWith<RpcSecurityException> { rpc.exec(echo, "a") }.message)
        }
        // A reply sealed by some other key is refused as well, because the signer is not nodeId.
        withNode({ seen -> sealed(ok(seen, "x"), SigningSecretKey.new()) }) { rpc, _ ->
            assertFailsWith<RpcSecurityException> { rpc.exec(echo, "a") }
        }
    }

    @Test
    fun errorResultsThrowAndServerBusyIsRetried() {
        withNode({ seen ->
            val code = if (seen.invocation.serial == 0u) "server-busy" else "denied"
            sealed(Command.Result.Error(seen.invocation.serial, code, "no"), nodeKey)
        }) { rpc, seen ->
            assertEquals("denied", assertFailsWith<RemoteException> { rpc.exec(echo, "a") }.code)
            // Two invocations reached the node: the first attempt and one retry after the 1 ms
            // delay.
            assertEquals(2, seen.size)
        }
        // A two-byte frame starting with 7 is rejected by the codec with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { RpcWireCodec.decodeResult(BinaryData.of(byteArrayOf(7, 0))) }
    }

    /**
     * Echoes the invocation's serial so the client can match the reply to its call.
     */
    private fun ok(seen: Seen, value: String) = Command.Result.Ok(
        seen.invocation.serial,
        BipackEncoder.encode(String.serializer(), value).toBinaryData(),
    )

    /**
     * A PLAIN frame: the type code byte, then the Bipack-encoded result with no signature.
     */
    private fun plain(result: Command.Result) =
        BinaryData.of(byteArrayOf(RpcWireType.PLAIN.code) + BipackEncoder.encode(Command.Result.serializer(), result))

    /**
     * A SIGNED frame: the type code byte, then a SealedBox over the encoded result, signed with
     * key.
     */
    private fun sealed(result: Command.Result, key: SigningSecretKey): BinaryData {
        val box = SealedBox.create(BipackEncoder.encode(Command.Result.serializer(), result).asUByteArray(), key)
        return BinaryData.of(byteArrayOf(RpcWireType.SIGNED.code) + box.encoded.asByteArray())
    }

    /**
     * Requires a SIGNED frame, strips the type byte, then decodes the box's message as an
     * invocation and collects the signing keys' bytes.
     */
    private fun decodeInvocation(payload: BinaryData): Seen {
        val bytes = payload.toByteArray()
        assertEquals(RpcWireType.SIGNED.code, bytes[0])
        val box = BipackDecoder.decode(bytes.copyOfRange(1, bytes.size).toDataSource(), SealedBox.serializer())
        return Seen(
            BipackDecoder.decode(Command.Invocation.serializer(), box.message.asByteArray()),
            box.signedByKeys.map { BinaryData.of(it.keyBytes) }.toSet(),
        )
    }

    /**
     * Runs an authenticated RpcClient over an in-memory session whose node answers each published
     * invocation with [answer], delivered back to the sending port.
     */
    private fun withNode(answer: (Seen) -> BinaryData, check: suspend (RpcClient, List<Seen>) -> Unit) = runBlocking {
        // Locked on every append because publish may run off the test's coroutine.
        val seen = mutableListOf<Seen>()
        // Unlimited, so the send inside publish never suspends waiting for the client to read.
        val delivered = Channel<DeliveredClientBlock>(Channel.UNLIMITED)
        val state = MutableStateFlow(ConnectionState.CONNECTED)
        // Stays CONNECTED until close sets CLOSED.
        val session = object : ClientSession {
            override val clientId = BinaryData.of(clientKey.verifyingKey.keyBytes)
            override val connectionState = state
            override val incoming = delivered.receiveAsFlow()

            // The reply swaps port and fromPort, so it lands on the port the invocation came from;
            // it is delivered before publish returns.
            override suspend fun publish(block: ClientBlock): BlockId {
                val call = decodeInvocation(block.payload).also { synchronized(seen) { seen += it } }
                val reply = ClientBlock(
                    from = nodeId, fromPort = block.port, port = block.fromPort,
                    recipients = listOf(PrincipalId(clientId)), payload = answer(call),
                )
                delivered.send(DeliveredClientBlock(reply.blockId, reply))
                return block.blockId
            }

            // Commits are accepted and ignored.
            override suspend fun commit(blockId: BlockId) = Unit
            override suspend fun close() { state.value = ConnectionState.CLOSED }
        }
        // The 1 ms busy delay keeps the retry test fast; maxWait bounds any call that gets no
        // answer.
        val rpc = RpcClient(
            clientSession = session, remoteId = nodeId, remotePort = 41u, maxWait = 10.seconds,
            serverBusyRetryDelay = 1.milliseconds, useAuthentication = true, signingKey = clientKey,
        )
        // The client and session are closed even when an assertion in check fails.
        try {
            check(rpc, seen)
        } finally {
            rpc.close()
            session.close()
        }
    }
}
