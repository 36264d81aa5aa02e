// Stand-in for the node, which is not in this repository: start-up, listeners and routing.
package net.sylerio.zetr.node

import io.ktor.http.ContentType
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.ServerSocket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.readFully
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.initCrypto
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nPingResponse
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.trace.ZetrTrace

/**
 * A small node for local use and tests: C2n over TCP and WebSocket on 127.0.0.1, a relay between
 * clients and the vault, self-store, admin, E2E prekey, pull-block, attachment, diagnostics and
 * notification services, all state in memory. Only the node's Ed25519 key and the connection
 * profiles are kept in the state folder.
 */
@OptIn(ExperimentalUnsignedTypes::class)
class StandInNode private constructor(
    val stateDir: Path,
    private val nodeKey: SigningSecretKey,
) : AutoCloseable {
    internal val nodeSigningKeyBytes: BinaryData = BinaryData.of(nodeKey.verifyingKey.keyBytes)

    val nodePrincipalId: PrincipalId = PrincipalId(nodeSigningKeyBytes)

    internal val relay = NodeRelay()
    internal val metrics = NodeMetrics()
    private val access = AdminAccessService(nodePrincipalId)
    private val vault = VaultService(access)
    private val selfStore = SelfStoreService()
    private val prekeys = E2ePrekeyService()
    private val notifications = NotificationService(relay)
    private val services: List<RpcService> = listOf(
        vault.service,
        selfStore.service,
        access.service,
        prekeys.service,
        PullBlockService().service,
        AttachmentService().service,
        DiagnosticsService(access).service,
        notifications.service,
    )

    init {
        AdminStatsService(this, access, vault, selfStore, prekeys)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val selector = SelectorManager(Dispatchers.IO)
    private lateinit var tcpServer: ServerSocket
    private lateinit var httpServer: EmbeddedServer<*, *>

    var tcpPort: Int = 0
        private set
    var httpPort: Int = 0
        private set

    /** The code printed on start: it lets the first users in. */
    val bootstrapInviteCode: String = access.createBootstrapInvite()

    lateinit var profiles: List<ClientConnectionProfile>
        private set

    val profileFile: Path = stateDir.resolve(PROFILE_FILE)

    private val pingJson = pingFormat.encodeToString(C2nPingResponse.serializer(), C2nPingResponse(acceptC2n = true))

    internal fun sign(payload: BinaryData): BinaryData =
        BinaryData.of(nodeKey.sign(payload.toByteArray().asUByteArray()))

    /**
     * Relays the block to its recipients that are not one of the node's services, pings their
     * notification keys, and returns the service it addresses, if any.
     */
    internal suspend fun route(delivered: DeliveredClientBlock): RpcService? {
        val block = delivered.block
        val service = services.firstOrNull { it.port == block.port && it.principal in block.recipients }
        val others = block.recipients.filter { recipient -> services.none { it.principal == recipient && it.port == block.port } }
        if (others.isNotEmpty()) {
            relay.relay(delivered, others)
            notifications.onRelayed(block.from, others)
        }
        return service
    }

    /** Answers an RPC request, to the connection that sent it only. */
    internal suspend fun serveRpc(from: NodeConnection, service: RpcService, request: ClientBlock) {
        val decoded = runCatching { decodeInvocation(request.payload, from.principal) }.getOrElse {
            ZetrTrace.log("stand-in-node", "undecodable rpc request: ${it.message}")
            return
        }
        val result = service.invoke(decoded.invocation, decoded.call)
        val reply = ClientBlock(
            from = service.principal,
            fromPort = service.port,
            port = request.fromPort,
            recipients = listOf(from.principal),
            payload = encodeResult(result, signedBy = if (decoded.call.signed) nodeKey else null),
        )
        from.deliver(DeliveredClientBlock(reply.blockId, reply))
    }

    private fun startListeners(requestedTcpPort: Int, requestedHttpPort: Int) {
        tcpServer = runBlocking { aSocket(selector).tcp().bind(LOCALHOST, requestedTcpPort) }
        tcpPort = (tcpServer.localAddress as InetSocketAddress).port
        scope.launch {
            while (isActive) {
                // accept fails once the server socket is closed, which ends the loop
                val socket = runCatching { tcpServer.accept() }.getOrNull() ?: break
                launch { serveTcp(socket) }
            }
        }
        httpServer = embeddedServer(CIO, host = LOCALHOST, port = requestedHttpPort) {
            install(WebSockets) {
                // base64url text is a third larger than the frame it carries
                maxFrameSize = NODE_MAX_FRAME_BYTES * 2L
            }
            routing {
                get(C2N_PING_PATH) {
                    call.respondText(pingJson, ContentType.Application.Json)
                }
                webSocket(C2N_WEBSOCKET_PATH) {
                    NodeConnection(this@StandInNode, WebSocketNodeLink(this)).run()
                }
                updateSource(stateDir)
            }
        }.start(wait = false)
        httpPort = runBlocking { httpServer.engine.resolvedConnectors().first().port }
    }

    private suspend fun serveTcp(socket: io.ktor.network.sockets.Socket) {
        val input = socket.openReadChannel()
        val output = socket.openWriteChannel(autoFlush = false)
        val head = ByteArray(4)
        try {
            input.readFully(head)
        } catch (e: Exception) {
            socket.close()
            return
        }
        if (isHttpGetPrefix(head)) {
            runCatching { answerTcpHttpGet(input, output, pingJson) }
            socket.close()
            return
        }
        NodeConnection(this, TcpNodeLink(socket, input, output, ByteBuffer.wrap(head).int)).run()
    }

    private fun writeProfiles() {
        profiles = listOf(
            ClientConnectionProfile(
                transportProfileId = TCP_PROFILE_ID,
                endpointAddress = "$LOCALHOST:$tcpPort",
                expectedNodeSigningKey = nodeSigningKeyBytes,
                nodePrincipalId = nodePrincipalId,
            ),
            ClientConnectionProfile(
                transportProfileId = WS_PROFILE_ID,
                endpointAddress = "ws://$LOCALHOST:$httpPort$C2N_WEBSOCKET_PATH",
                expectedNodeSigningKey = nodeSigningKeyBytes,
                nodePrincipalId = nodePrincipalId,
            ),
        )
        Files.writeString(profileFile, Json.encodeToString(ListSerializer(ClientConnectionProfile.serializer()), profiles))
    }

    override fun close() {
        runCatching { httpServer.stop(100, 1000) }
        runCatching { tcpServer.close() }
        scope.cancel()
        runCatching { selector.close() }
    }

    companion object {
        const val DEFAULT_TCP_PORT = 47100
        const val DEFAULT_HTTP_PORT = 47101
        const val TCP_PROFILE_ID = "tcp-c2n-v1"
        const val WS_PROFILE_ID = "ws-c2n-v1"
        const val PROFILE_FILE = "profiles.json"
        private const val NODE_KEY_FILE = "node-signing-key.bin"
        private const val LOCALHOST = "127.0.0.1"
        private val pingFormat = Json { encodeDefaults = true }

        /** Starts the node; port 0 picks a free port (see [tcpPort], [httpPort]). */
        fun start(
            stateDir: Path,
            tcpPort: Int = DEFAULT_TCP_PORT,
            httpPort: Int = DEFAULT_HTTP_PORT,
        ): StandInNode {
            runBlocking { initCrypto() }
            Files.createDirectories(stateDir)
            val node = StandInNode(stateDir, loadOrCreateNodeKey(stateDir.resolve(NODE_KEY_FILE)))
            try {
                node.startListeners(tcpPort, httpPort)
                node.writeProfiles()
            } catch (e: Exception) {
                node.close()
                throw e
            }
            return node
        }

        /** The node keeps its Ed25519 key across restarts, so pinned profiles stay valid. */
        private fun loadOrCreateNodeKey(file: Path): SigningSecretKey {
            if (Files.exists(file)) {
                return SigningSecretKey(Files.readAllBytes(file).asUByteArray())
            }
            val key = SigningSecretKey.new()
            Files.write(file, key.keyBytes.asByteArray())
            return key
        }
    }
}

/** Command line: --state DIR (required), --tcp-port N, --http-port N. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val stateDir = options["--state"]?.takeIf { it.isNotBlank() } ?: run {
        System.err.println("usage: --state DIR [--tcp-port N] [--http-port N]")
        kotlin.system.exitProcess(2)
    }
    val node = StandInNode.start(
        stateDir = Paths.get(stateDir),
        tcpPort = options["--tcp-port"]?.toInt() ?: StandInNode.DEFAULT_TCP_PORT,
        httpPort = options["--http-port"]?.toInt() ?: StandInNode.DEFAULT_HTTP_PORT,
    )
    Runtime.getRuntime().addShutdownHook(Thread { node.close() })
    println("bootstrap invite code: ${node.bootstrapInviteCode}")
    println("profile file: ${node.profileFile.toAbsolutePath()}")
    println("listening: tcp 127.0.0.1:${node.tcpPort}, http/ws 127.0.0.1:${node.httpPort}")
    Thread.currentThread().join()
}
