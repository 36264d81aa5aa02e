/*
 * Pairs two C2nSessionCipher instances built from the client and server halves of one
 * SafeKeyExchange, so whatever one encrypts the other should open. Each test seals frames on one
 * side and opens them on the other in a chosen order.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import net.sylerio.crypto2.SafeKeyExchange

/** The session cipher's sequence rule: each direction accepts exactly the next frame. */
class C2nSessionCipherTest {
    private val clientExchange = SafeKeyExchange()
    private val nodeExchange = SafeKeyExchange()
    private val client = C2nSessionCipher(clientExchange.clientSessionKey(nodeExchange.publicKey))
    private val node = C2nSessionCipher(nodeExchange.serverSessionKey(clientExchange.publicKey))

    private fun payload(n: Int) = BinaryData.fromUtf8("frame $n")

    @Test
    fun framesOpenInTheOrderSent() {
        // All three frames are encrypted before any is decrypted, so the node's count alone
        // decides which one opens next.
        val frames = (1..3).map { client.encrypt(C2nFrameType.PUBLISH, payload(it)) }
        frames.forEachIndexed { index, frame ->
            assertEquals(C2nFrameType.PUBLISH to payload(index + 1), node.decrypt(frame))
        }
        // The other direction keeps its own count.
        assertEquals(C2nFrameType.PING to BinaryData.EMPTY, client.decrypt(node.encrypt(C2nFrameType.PING, BinaryData.EMPTY)))
    }

    @Test
    fun replayedOrSkippedFramesAreRefusedWithoutMovingTheCount() {
        // Frames 1 and 2 are sealed in order, then fed to the node out of order.
        val first = client.encrypt(C2nFrameType.COMMIT, payload(1))
        val second = client.encrypt(C2nFrameType.COMMIT, payload(2))
        // Frame 2 arrives first and is refused, and frame 1 still opens next, so the failed
        // decrypt did not move the count.
        assertFailsWith<C2nProtocolException> { node.decrypt(second) }
        assertEquals(C2nFrameType.COMMIT to payload(1), node.decrypt(first))
        // Replaying frame 1 fails, and frame 2 then opens as the next expected frame.
        assertFailsWith<C2nProtocolException> { node.decrypt(first) }
        assertEquals(C2nFrameType.COMMIT to payload(2), node.decrypt(second))
    }
}
