// Stand-in for the node, which is not in this repository: tests of the protected-session example against it.
package net.sylerio.zetr.node

import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.E2eEnvelopeCodec
import org.junit.jupiter.api.io.TempDir

class ProtectedSessionExampleTest {
    @TempDir
    lateinit var stateDir: Path

    private lateinit var node: StandInNode

    @BeforeTest
    fun start() {
        node = StandInNode.start(stateDir, tcpPort = 0, httpPort = 0)
    }

    @AfterTest
    fun stop() {
        node.close()
    }

    private fun exampleTest(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(120.seconds) { block() } }

    @Test
    fun sealedRoundTripAcrossRotation() = exampleTest {
        val deliveries = runProtectedSessionExample(node.profiles[0], node.bootstrapInviteCode) {}
        assertEquals(listOf("hello bob", "same session key", "after the rotation"), deliveries.map { it.plainText })
        for (delivery in deliveries) {
            // The node saw sealed bytes only.
            val relayed = delivery.relayed.payload
            assertNotNull(E2eEnvelopeCodec.decodeEnvelope(relayed))
            assertFalse(relayed.unsafeByteArray.decodeToString().contains(delivery.plainText))
        }
        val prekeys = deliveries.map { E2eEnvelopeCodec.decodeEnvelope(it.relayed.payload)!!.recipientPrekeyId }
        // A handshake on the first prekey, the cached session key, then a new one on the rotated prekey.
        assertNotNull(prekeys[0])
        assertNull(prekeys[1])
        assertNotNull(prekeys[2])
        assertNotEquals(prekeys[0], prekeys[2])
    }

    @Test
    fun blockSealedForAnotherPrincipalIsNotOpened() = exampleTest {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val driver = C2nTcpConnectionDriver()
        val profile = node.profiles[0]
        val alice = openExamplePeer(scope, driver, profile, "alice", node.bootstrapInviteCode)
        val bob = openExamplePeer(scope, driver, profile, "bob", node.bootstrapInviteCode)
        val carol = openExamplePeer(scope, driver, profile, "carol", node.bootstrapInviteCode)
        val observer = connectExampleSession(scope, driver, profile, bob.key, "bob/observer")
        val relayedToBob = Channel<DeliveredClientBlock>(Channel.UNLIMITED)
        scope.launch { observer.incoming.collect { observer.commit(it.blockId); relayedToBob.send(it) } }

        val delivery = sendExampleText(alice, bob, "for bob", relayedToBob)
        assertEquals("for bob", delivery.plainText)
        val sealedForBob = delivery.relayed
        assertTrue(E2eEnvelopeCodec.decodeEnvelope(sealedForBob.payload)!!.recipient == bob.principal)

        // Alice's own sealed bytes for Bob, sent on to Carol, are dropped; Carol's next block is
        // the one sealed for her.
        alice.rpcSession.publish(
            ClientBlock(fromPort = sealedForBob.fromPort, port = sealedForBob.port, recipients = listOf(carol.principal), payload = sealedForBob.payload)
        )
        alice.protectedSession.publish(
            ClientBlock(fromPort = 410u, port = 411u, recipients = listOf(carol.principal), payload = BinaryData.fromUtf8("for carol"))
        )
        val read = withTimeout(30.seconds) { carol.protectedSession.incoming.first() }
        assertEquals("for carol", read.block.payload.unsafeByteArray.decodeToString())

        observer.close()
        for (peer in listOf(alice, bob, carol)) peer.close()
        driver.close()
        scope.cancel()
    }
}
