// 001_net's WebSocket transport and notification event stream, run against the stand-in node.
package net.sylerio.zetr.node

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nEndpoint
import net.sylerio.zetr.bus.protocol.C2nIngressLimits
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.C2nWebSocketConnectionDriver
import net.sylerio.zetr.bus.protocol.C2nWebSocketMode
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.NotificationEvent
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.NotificationClient
import org.junit.jupiter.api.io.TempDir

class WebSocketTransportAndNotificationStreamTest {
    @TempDir
    lateinit var stateDir: Path

    private lateinit var node: StandInNode
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val tcpDriver = C2nTcpConnectionDriver()
    private val httpClient = HttpClient { install(WebSockets) }

    @BeforeTest
    fun start() {
        node = StandInNode.start(stateDir, tcpPort = 0, httpPort = 0)
    }

    @AfterTest
    fun stop() {
        scope.cancel()
        tcpDriver.close()
        httpClient.close()
        node.close()
    }

    private fun principalOf(key: SigningSecretKey) = PrincipalId(BinaryData.of(key.verifyingKey.keyBytes))

    private suspend fun connectTcp(key: SigningSecretKey, endpointId: String? = null): C2nClientSession {
        val profile = node.profiles[0]
        val connection = tcpDriver.connect(C2nEndpoint(profile.transportProfileId, profile.endpointAddress))
        return C2nClientSession.connect(
            scope, connection, key, profile.expectedNodeSigningKey, endpointId?.let(BinaryData::fromUtf8),
        )
    }

    private fun blockTo(recipient: PrincipalId, text: String) =
        ClientBlock(fromPort = 410u, port = 411u, recipients = listOf(recipient), payload = BinaryData.fromUtf8(text))

    private fun nodeTest(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(60.seconds) { block() } }

    @Test
    fun blockToOneselfComesBackOverWebSocketInBothModes() = nodeTest {
        val key = SigningSecretKey.new()
        val profile = node.profiles[1]
        for (mode in listOf(C2nWebSocketMode.BINARY, C2nWebSocketMode.TEXT_BASE64)) {
            val driver = C2nWebSocketConnectionDriver(mode, C2nIngressLimits()) { httpClient.webSocketSession(it.address) }
            val connection = driver.connect(C2nEndpoint(profile.transportProfileId, profile.endpointAddress))
            val session = C2nClientSession.connect(scope, connection, key, profile.expectedNodeSigningKey)
            session.publish(blockTo(principalOf(key), "echo $mode"))
            val delivered = withTimeout(5.seconds) { session.incoming.first() }
            assertEquals(principalOf(key), delivered.block.from)
            assertEquals("echo $mode", delivered.block.payload.toByteArray().decodeToString())
            session.commit(delivered.blockId)
            session.close()
        }
    }

    @Test
    fun blockToDeviceUserArrivesOnEventStreamAsPing() = nodeTest {
        val bob = SigningSecretKey.new()
        val notifKey = SigningSecretKey.new()
        val bobMessenger = connectTcp(bob, "bob-device/messenger")
        val notifications = NotificationClient(connectTcp(notifKey))
        notifications.register(BinaryData.of(notifKey.verifyingKey.keyBytes), "bob-device")
        val events = notifications.openEventStream()

        connectTcp(SigningSecretKey.new()).publish(blockTo(principalOf(bob), "hi"))
        assertEquals(NotificationEvent.Ping(seq = 1, count = 1), withTimeout(5.seconds) { events.first() })
        bobMessenger.close()
    }
}
