// Stand-in for the node, which is not in this repository: tests of its part-2 services, through the client's own classes.
package net.sylerio.zetr.node

import java.nio.file.Path
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.SymmetricKey
import net.sylerio.crypto2.blake2b
import net.sylerio.zetr.bus.protocol.AttachmentPorts
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nEndpoint
import net.sylerio.zetr.bus.protocol.C2nIngressLimits
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.DiagnosticsPorts
import net.sylerio.zetr.bus.protocol.E2ePrekeyCrypto
import net.sylerio.zetr.bus.protocol.NotificationEvent
import net.sylerio.zetr.bus.protocol.NotificationPorts
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.rpc.AdminClient
import net.sylerio.zetr.rpc.AttachmentChunkUploadRequest
import net.sylerio.zetr.rpc.AttachmentClient
import net.sylerio.zetr.rpc.AttachmentDeleteRequest
import net.sylerio.zetr.rpc.AttachmentRpc
import net.sylerio.zetr.rpc.DiagnosticsClient
import net.sylerio.zetr.rpc.DiagnosticsResolveRequest
import net.sylerio.zetr.rpc.DiagnosticsRpc
import net.sylerio.zetr.rpc.E2eClient
import net.sylerio.zetr.rpc.NotificationCheckNewRequest
import net.sylerio.zetr.rpc.NotificationClient
import net.sylerio.zetr.rpc.NotificationMarkReadRequest
import net.sylerio.zetr.rpc.NotificationRpc
import net.sylerio.zetr.rpc.PullBlockClient
import net.sylerio.zetr.rpc.RemoteException
import net.sylerio.zetr.rpc.RpcClient
import net.sylerio.zetr.rpc.RpcClientConfig
import net.sylerio.zetr.rpc.decryptPullBlocksCooperative
import net.sylerio.zetr.rpc.uploadFileAsPullBlocks
import org.junit.jupiter.api.io.TempDir
import selnero.AttachmentRef

@OptIn(ExperimentalUnsignedTypes::class)
class StandInNodeServicesTest {
    @TempDir
    lateinit var stateDir: Path

    private lateinit var node: StandInNode
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Frames large enough for a whole 1 MiB pull block, as the node's own limit. */
    private val tcpDriver = C2nTcpConnectionDriver(C2nIngressLimits(maxFrameBytes = 4 * 1024 * 1024))

    @BeforeTest
    fun start() {
        node = StandInNode.start(stateDir, tcpPort = 0, httpPort = 0)
    }

    @AfterTest
    fun stop() {
        scope.cancel()
        tcpDriver.close()
        node.close()
    }

    private fun principalOf(key: SigningSecretKey) = PrincipalId(BinaryData.of(key.verifyingKey.keyBytes))

    private suspend fun connect(key: SigningSecretKey, endpointId: String? = null): C2nClientSession {
        val profile = node.profiles[0]
        val connection = tcpDriver.connect(C2nEndpoint(profile.transportProfileId, profile.endpointAddress))
        return C2nClientSession.connect(
            scope, connection, key, profile.expectedNodeSigningKey, endpointId?.let(BinaryData::fromUtf8),
        )
    }

    private fun nodeTest(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(60.seconds) { block() } }

    private fun nowMs() = Clock.System.now().toEpochMilliseconds()

    @Test
    fun prekeysNewestFirstOwnOnlyAndExpiredLeftOut() = nodeTest {
        val owner = SigningSecretKey.new()
        val e2e = E2eClient(connect(owner), BinaryData.EMPTY, BinaryData.fromUtf8("node-e2e"), 0u, RpcClientConfig())
        fun bundle(key: SigningSecretKey, updatedAtMs: Long, expiresAtMs: Long?) = E2ePrekeyCrypto.signBundle(
            key, null, BinaryData.random(16), BinaryData.random(32), updatedAtMs, expiresAtMs,
        )
        val older = bundle(owner, nowMs() - 1000, null)
        val newer = bundle(owner, nowMs(), null)
        val shortLived = bundle(owner, nowMs() - 2000, nowMs() + 1000)
        for (b in listOf(older, newer, shortLived)) assertTrue(e2e.putPrekeyBundle(b).accepted)
        // Someone else's bundle, or one whose signature does not hold, is refused.
        assertFalse(e2e.putPrekeyBundle(bundle(SigningSecretKey.new(), nowMs(), null)).accepted)
        assertFalse(e2e.putPrekeyBundle(newer.copy(updatedAtMs = nowMs() + 5)).accepted)

        delay(1200)
        assertEquals(listOf(newer, older), e2e.getPrekeyBundles(principalOf(owner), includeExpired = false))
        assertEquals(listOf(newer, older, shortLived), e2e.getPrekeyBundles(principalOf(owner), includeExpired = true))
        e2e.releasePrekeyClaim(principalOf(owner), BinaryData.random(16))
        e2e.close()
    }

    @Test
    fun pullBlocksForListedReadersOnly() = nodeTest {
        val uploader = SigningSecretKey.new()
        val reader = SigningSecretKey.new()
        val data = Random.nextBytes(1024 * 1024 + 1000)
        val upload = PullBlockClient(connect(uploader))
        val meta = upload.uploadFileAsPullBlocks(
            data, listOf(principalOf(reader).value), ttlMs = 60_000, blockSize = 1024 * 1024, onProgress = {},
        )
        assertEquals(2, meta.blockIds.size)

        val fetch = PullBlockClient(connect(reader))
        val blocks = meta.blockIds.map { assertNotNullBlock(fetch.fetchBlock(it)).toByteArray() }
        assertContentEquals(data, decryptPullBlocksCooperative(meta.key, blocks))
        // A principal not on the list finds nothing.
        val stranger = PullBlockClient(connect(SigningSecretKey.new()))
        assertNull(stranger.fetchBlock(meta.blockIds[0]))
    }

    private fun assertNotNullBlock(block: BinaryData?): BinaryData = kotlin.test.assertNotNull(block)

    @Test
    fun attachmentChunksUploadedDownloadedAndDeletedByOwner() = nodeTest {
        val owner = SigningSecretKey.new()
        val ownerSession = connect(owner)
        val key = BinaryData.random(32)
        val ref = AttachmentRef(BinaryData.random(16), key, size = 300_000, chunkCount = 2)
        val plain = Random.nextBytes(ref.size.toInt())
        val rpc = RpcClient(ownerSession, PrincipalId(BinaryData.fromUtf8("node-attachment")), AttachmentPorts.ATTACHMENT_RPC, RpcClientConfig())
        for (index in 0 until ref.chunkCount) {
            val chunk = plain.copyOfRange(index * ref.chunkSize, minOf((index + 1) * ref.chunkSize, plain.size))
            // The chunk nonce as AttachmentClient derives it.
            val label = "zetr:attachment:chunk:v1|".encodeToByteArray() + key.toByteArray() + "|".encodeToByteArray() +
                byteArrayOf(0, 0, 0, index.toByte())
            val nonce = blake2b(label.asUByteArray()).copyOfRange(0, SymmetricKey.nonceLength)
            val sealed = SymmetricKey(key.toByteArray().asUByteArray()).encryptWithNonce(chunk.asUByteArray(), nonce, null)
            val result = rpc.exec(
                AttachmentRpc.uploadChunk,
                AttachmentChunkUploadRequest(ref.attachmentId, index, ref.chunkCount, BinaryData.of(sealed)),
            )
            assertTrue(result.accepted)
        }
        val reader = AttachmentClient(connect(SigningSecretKey.new()))
        assertContentEquals(plain, reader.downloadAttachment(ref))

        // Only the owner deletes; afterwards the chunks are gone.
        val strangerRpc = RpcClient(connect(SigningSecretKey.new()), PrincipalId(BinaryData.fromUtf8("node-attachment")), AttachmentPorts.ATTACHMENT_RPC, RpcClientConfig())
        assertFailsWith<RemoteException> { strangerRpc.exec(AttachmentRpc.deleteAttachment, AttachmentDeleteRequest(ref.attachmentId)) }
        rpc.exec(AttachmentRpc.deleteAttachment, AttachmentDeleteRequest(ref.attachmentId))
        assertFailsWith<IllegalStateException> { reader.downloadAttachment(ref) }
    }

    @Test
    fun diagnosticsKeptAndResolvedByUploader() = nodeTest {
        val uploader = SigningSecretKey.new()
        val session = connect(uploader)
        val result = DiagnosticsClient(session).upload("linux", "1.0", "log text", notes = "it broke")
        assertTrue(result.incidentId.isNotEmpty() && result.expiresAtSec > Clock.System.now().epochSeconds)

        val diagnosticsId = PrincipalId(BinaryData.fromUtf8("node-diagnostics"))
        val stranger = RpcClient(connect(SigningSecretKey.new()), diagnosticsId, DiagnosticsPorts.DIAGNOSTICS_RPC, RpcClientConfig())
        assertFalse(stranger.exec(DiagnosticsRpc.resolve, DiagnosticsResolveRequest(result.incidentId)).success)
        val own = RpcClient(session, diagnosticsId, DiagnosticsPorts.DIAGNOSTICS_RPC, RpcClientConfig())
        assertTrue(own.exec(DiagnosticsRpc.resolve, DiagnosticsResolveRequest(result.incidentId)).success)
    }

    @Test
    fun notificationPingForRegisteredDevice() = nodeTest {
        val alice = SigningSecretKey.new()
        val bob = SigningSecretKey.new()
        val notifKey = SigningSecretKey.new()
        val bobMessenger = connect(bob, "bob-device/messenger")
        val notifSession = connect(notifKey)
        val notifications = NotificationClient(notifSession)
        val notifId = BinaryData.of(notifKey.verifyingKey.keyBytes)
        notifications.register(notifId, "bob-device")
        // A session registers its own key only.
        assertFailsWith<RemoteException> { notifications.register(BinaryData.random(32), "bob-device") }
        val events = notifications.openEventStream()

        connect(alice).publish(
            ClientBlock(fromPort = 410u, port = 411u, recipients = listOf(principalOf(bob)), payload = BinaryData.fromUtf8("hi"))
        )
        assertEquals(NotificationEvent.Ping(seq = 1, count = 1), withTimeout(5.seconds) { events.first() })
        val rpc = RpcClient(notifSession, PrincipalId(BinaryData.fromUtf8("node-notification")), NotificationPorts.NOTIFICATION_RPC, RpcClientConfig())
        val check = rpc.exec(NotificationRpc.checkNew, NotificationCheckNewRequest(lastSeenSeq = 0))
        assertTrue(check.hasNew && check.latestSeq == 1L)
        rpc.exec(NotificationRpc.markRead, NotificationMarkReadRequest(upToSeq = 1))
        assertEquals(NotificationEvent.Read(readUpTo = 1), withTimeout(5.seconds) { events.first() })
        bobMessenger.close()
    }

    @Test
    fun adminStatsForAdminsOnly() = nodeTest {
        val adminKey = SigningSecretKey.new()
        val admin = AdminClient(connect(adminKey), node.nodePrincipalId, signingKey = adminKey)
        admin.redeemInvite(node.bootstrapInviteCode)
        val e2e = E2eClient(connect(adminKey), BinaryData.EMPTY, BinaryData.fromUtf8("node-e2e"), 0u, RpcClientConfig())
        e2e.putPrekeyBundle(E2ePrekeyCrypto.signBundle(adminKey, null, BinaryData.random(16), BinaryData.random(32), nowMs(), null))

        assertEquals(RightsTier.ADMIN, admin.getAccess(principalOf(adminKey).value).access.tier)
        assertEquals(1, admin.getE2ePrekeyStats().deviceBundleCount)
        assertEquals(0, admin.getVaultStats().vaultIds)
        assertEquals(0, admin.getSelfStoreStats().slotCount)
        assertEquals(node.nodePrincipalId.value, admin.getMembership().records.single().signingPublicKey)
        val metrics = admin.getMetricsSnapshot()
        assertTrue(metrics.transport.handshakeSuccess >= 2 && metrics.runtime.activeSessions >= 2)

        // Without a tier: no statistics, and no one else's access.
        val userKey = SigningSecretKey.new()
        val user = AdminClient(connect(userKey), node.nodePrincipalId, signingKey = userKey)
        assertFailsWith<RemoteException> { user.getVaultStats() }
        assertFailsWith<RemoteException> { user.getAccess(principalOf(adminKey).value) }
        assertEquals(RightsTier.NONE, user.getAccess(principalOf(userKey).value).access.tier)
        user.close()
        admin.close()
    }
}
