// Stand-in for the node, which is not in this repository: its tests, through the client's own classes.
package net.sylerio.zetr.node

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.serializer
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nEndpoint
import net.sylerio.zetr.bus.protocol.C2nIngressLimits
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.C2nWebSocketConnectionDriver
import net.sylerio.zetr.bus.protocol.C2nWebSocketMode
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.SelfStoreCrypto
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason
import net.sylerio.zetr.bus.protocol.SelfStoredHeadState
import net.sylerio.zetr.bus.protocol.computeSelfStoreSlotId
import net.sylerio.zetr.bus.protocol.selfStoredBlobHash
import net.sylerio.zetr.rpc.AdminAccessInviteUsage
import net.sylerio.zetr.rpc.AdminClient
import net.sylerio.zetr.rpc.AliasAvailabilityCheckRequest
import net.sylerio.zetr.rpc.PersonalSelfStore
import net.sylerio.zetr.rpc.RemoteException
import net.sylerio.zetr.rpc.SelfStoreClient
import net.sylerio.zetr.rpc.VaultClient
import net.sylerio.zetr.rpc.VaultSnapshot
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalUnsignedTypes::class)
class StandInNodeTest {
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

    private val pinnedKey: BinaryData get() = node.profiles[0].expectedNodeSigningKey

    private fun principalOf(key: SigningSecretKey) = PrincipalId(BinaryData.of(key.verifyingKey.keyBytes))

    private suspend fun connectTcp(
        key: SigningSecretKey,
        endpointId: BinaryData? = null,
        pinned: BinaryData = pinnedKey,
    ): C2nClientSession {
        val profile = node.profiles[0]
        val connection = tcpDriver.connect(C2nEndpoint(profile.transportProfileId, profile.endpointAddress))
        return C2nClientSession.connect(scope, connection, key, pinned, endpointId)
    }

    private suspend fun connectWebSocket(key: SigningSecretKey, mode: C2nWebSocketMode): C2nClientSession {
        val profile = node.profiles[1]
        val driver = C2nWebSocketConnectionDriver(mode, C2nIngressLimits()) { httpClient.webSocketSession(it.address) }
        val connection = driver.connect(C2nEndpoint(profile.transportProfileId, profile.endpointAddress))
        return C2nClientSession.connect(scope, connection, key, pinnedKey)
    }

    private fun blockTo(recipient: PrincipalId, text: String) = ClientBlock(
        fromPort = 410u,
        port = 411u,
        recipients = listOf(recipient),
        payload = BinaryData.fromUtf8(text),
    )

    /** Each test ends within a minute rather than hanging. */
    private fun nodeTest(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(60.seconds) { block() } }

    /** Gives the key a tier through the bootstrap invite, as registration does. */
    private suspend fun redeemBootstrap(key: SigningSecretKey): AdminClient {
        val admin = AdminClient(connectTcp(key), node.nodePrincipalId, signingKey = key)
        admin.redeemInvite(node.bootstrapInviteCode)
        return admin
    }

    @Test
    fun handshakeOverTcpAndWebSocketAndPinnedKeyChecked() = nodeTest {
        val key = SigningSecretKey.new()
        val sessions = listOf(
            connectTcp(key),
            connectWebSocket(key, C2nWebSocketMode.BINARY),
            connectWebSocket(key, C2nWebSocketMode.TEXT_BASE64),
        )
        for (session in sessions) {
            assertEquals(ConnectionState.CONNECTED, session.connectionState.value)
            // A block to oneself comes back, stamped with the sender's principal.
            session.publish(blockTo(principalOf(key), "echo"))
            val delivered = withTimeout(5.seconds) { session.incoming.first() }
            assertEquals(principalOf(key), delivered.block.from)
            session.commit(delivered.blockId)
            session.close()
        }
        assertFailsWith<IllegalArgumentException> {
            connectTcp(key, pinned = BinaryData.of(SigningSecretKey.new().verifyingKey.keyBytes))
        }
        // The TCP port also answers the HTTP ping.
        val ping = java.net.http.HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI("http://${node.profiles[0].endpointAddress}/c2n/ping")).build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        assertTrue(ping.statusCode() == 200 && "\"acceptC2n\":true" in ping.body())
    }

    @Test
    fun relayKeepsBlocksUntilCommitAndRedeliversAfterReconnect() = nodeTest {
        val alice = SigningSecretKey.new()
        val bob = SigningSecretKey.new()
        val bobEndpoint = BinaryData.fromUtf8("bob-messenger")
        val aliceSession = connectTcp(alice)
        var bobSession = connectTcp(bob, bobEndpoint)
        val blockId = aliceSession.publish(blockTo(principalOf(bob), "hello bob"))

        val first = withTimeout(5.seconds) { bobSession.incoming.first() }
        assertEquals(blockId, first.blockId)
        assertEquals(principalOf(alice), first.block.from)
        assertEquals("hello bob", first.block.payload.toByteArray().decodeToString())

        // Not committed: the same endpoint gets it again after a reconnect.
        bobSession.close()
        bobSession = connectTcp(bob, bobEndpoint)
        val again = withTimeout(5.seconds) { bobSession.incoming.first() }
        assertEquals(blockId, again.blockId)
        bobSession.commit(again.blockId)

        // Committed: nothing comes after the next reconnect.
        bobSession.close()
        bobSession = connectTcp(bob, bobEndpoint)
        assertNull(withTimeoutOrNull(1.seconds) { bobSession.incoming.first() })
        bobSession.close()
        aliceSession.close()
    }

    @Test
    fun vaultBackupAndRestoreByAlias() = nodeTest {
        val owner = SigningSecretKey.new()
        val admin = redeemBootstrap(owner)
        val vault = VaultClient(connectTcp(owner), expectedSignerId = node.nodePrincipalId)
        val check = AliasAvailabilityCheckRequest("alice", "zetr")
        assertTrue(vault.checkAliasAvailability(check).available)

        val snapshot = VaultSnapshot(BinaryData.fromUtf8("identity"))
        val backup = vault.backupSnapshotAuto(
            login = "alice", realm = "zetr", passphrase = "correct horse", snapshot = snapshot,
            vaultId = BinaryData.random(32), ownerSigningKey = owner, seq = 1,
        )
        assertTrue(backup.putVault.accepted && backup.putAlias.accepted)
        assertFalse(vault.checkAliasAvailability(check).available)
        assertEquals(snapshot, vault.restoreSnapshotByAlias("alice", "zetr", "correct horse"))
        assertNull(vault.restoreSnapshotByAlias("alice", "zetr", "wrong"))

        // The login is taken: another owner cannot point it elsewhere.
        val other = SigningSecretKey.new()
        redeemBootstrap(other).close()
        val taken = vault.backupSnapshotAuto(
            login = "alice", realm = "zetr", passphrase = "x", snapshot = snapshot,
            vaultId = BinaryData.random(32), ownerSigningKey = other, seq = 1,
        )
        assertFalse(taken.putAlias.accepted)
        vault.close()
        admin.close()
    }

    @Test
    fun selfStoreSavesLoadsAndRefusesStaleHead() = nodeTest {
        val owner = SigningSecretKey.new()
        val ownerId = principalOf(owner)
        val session = connectTcp(owner)
        val store = PersonalSelfStore(session, ownerId, owner, vaultId = BinaryData.random(32))
        store.save("notes", "first", "one", String.serializer())
        store.save("notes", "first", "two", String.serializer())
        assertEquals("two", store.load("notes", "first", String.serializer()))
        store.delete("notes", "first")
        assertNull(store.load("notes", "first", String.serializer()))

        // A put against a head that is no longer current is refused.
        val client = SelfStoreClient(session)
        val slotId = computeSelfStoreSlotId(ownerId, "notes", "first")
        val head = assertNotNull(client.getHead(ownerId.value, slotId))
        val seq = head.latestSeq + 1
        val blob = SelfStoreCrypto.signBlob(owner, slotId, seq, 0L, BinaryData.random(24), BinaryData.fromUtf8("x"), null)
        val newHead = SelfStoreCrypto.signHead(owner, slotId, seq, selfStoredBlobHash(blob), 0L, SelfStoredHeadState.ACTIVE)
        val stale = client.put(BinaryData.random(32), blob, newHead, emptyList())
        assertFalse(stale.accepted)
        assertEquals(SelfStoreMutationFailureReason.STALE_HEAD, stale.reason)
        store.close()
        client.close()
    }

    @Test
    fun invitesAreCreatedAndRedeemedOnce() = nodeTest {
        val inviter = SigningSecretKey.new()
        val admin = redeemBootstrap(inviter)
        val payload = BinaryData.fromUtf8("contact card")
        val invite = admin.createInvite(
            RightsTier.USER, Clock.System.now().epochSeconds + 3600, payload, AdminAccessInviteUsage.ONE_TIME,
        )

        val guest = SigningSecretKey.new()
        val guestAdmin = AdminClient(connectTcp(guest), node.nodePrincipalId, signingKey = guest)
        val redeemed = guestAdmin.redeemInvite(invite.code)
        assertEquals(principalOf(guest), redeemed.principalId)
        assertEquals(payload, redeemed.invitePayload)
        assertFailsWith<RemoteException> { guestAdmin.redeemInvite(invite.code) }

        // Without a tier, no invites can be made.
        val stranger = SigningSecretKey.new()
        val strangerAdmin = AdminClient(connectTcp(stranger), node.nodePrincipalId, signingKey = stranger)
        assertFailsWith<RemoteException> {
            strangerAdmin.createInvite(RightsTier.USER, Long.MAX_VALUE, payload, AdminAccessInviteUsage.REUSABLE)
        }
        strangerAdmin.close()
        guestAdmin.close()
        admin.close()
    }
}
