package net.sylerio.zetr.zetr

import java.nio.file.Files
import java.nio.file.Path

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.AutoReconnectC2nClientSession
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.ConnectionUnavailableException
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.VaultKdfProfileId
import net.sylerio.zetr.rpc.AdminClient
import net.sylerio.zetr.rpc.AliasAvailabilityCheckRequest
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.ClientIdentityVaultPayload
import net.sylerio.zetr.rpc.ClientLocalDataStore
import net.sylerio.zetr.rpc.MessengerSyncContext
import net.sylerio.zetr.rpc.NoOpLocalSecretProtection
import net.sylerio.zetr.rpc.RemoteException
import net.sylerio.zetr.rpc.RestoredClientSession
import net.sylerio.zetr.rpc.VaultClient
import net.sylerio.zetr.rpc.decodeClientIdentityVaultPayload
import net.sylerio.zetr.rpc.signingKey
import net.sylerio.zetr.rpc.toVaultSnapshot
import net.sylerio.zetr.trace.ZetrTrace
import net.sylerio.zetr.trace.defaultDesktopStateDir

/**
 * The live desktop wiring: one HTTP client (with WebSockets) and one TCP driver shared by every
 * connection, released when the composition leaves; sessions kept in the desktop state folder.
 */
@Composable
internal fun rememberJvmClientAuthPlatformServices(): ClientAuthPlatformServices {
    val httpClient = remember { jvmC2nHttpClient() }
    val tcpDriver = remember { C2nTcpConnectionDriver(ingressLimits = JVM_C2N_INGRESS_LIMITS) }
    DisposableEffect(httpClient, tcpDriver) {
        ClientAuthDisposable(this, httpClient, tcpDriver)
    }
    return remember(httpClient, tcpDriver) {
        jvmClientAuthPlatformServices(httpClient, tcpDriver, defaultDesktopStateDir())
    }
}

/** The HTTP client for pings and WebSocket connections. */
internal fun jvmC2nHttpClient(): HttpClient =
    HttpClient(CIO) {
        install(WebSockets) {
            // base64url text frames are a third larger than the frames they carry
            maxFrameSize = JVM_C2N_MAX_FRAME_BYTES * 2L
        }
    }

/** The live services over the given client and driver, with sessions kept in [stateDir]. */
internal fun jvmClientAuthPlatformServices(
    httpClient: HttpClient,
    tcpDriver: C2nTcpConnectionDriver,
    stateDir: Path,
): ClientAuthPlatformServices {
    val localDataStoreFactory = LocalDataStoreFactory(stateDir)
    val sessionFactory = ClientSessionFactory(httpClient, tcpDriver)
    return ClientAuthPlatformServices(
        sessionStore = JvmFileClientAuthSessionStore(stateDir),
        localProtection = NoOpLocalSecretProtection,
        connectionProbe = JvmClientConnectionProbe(httpClient, tcpDriver),
        gatewayFactory = JvmClientAuthGatewayFactory(sessionFactory),
        appSessionFactory = JvmClientAppSessionFactory(
            httpClient = httpClient,
            tcpDriver = tcpDriver,
            localDataStoreFactory = localDataStoreFactory,
            deviceId = loadOrCreateDeviceId(stateDir),
        ),
        localDataStoreFactory = localDataStoreFactory,
        updateChecker = appUpdateCheckerFromSettings(httpClient),
        openAnonymousSession = { profile -> sessionFactory(profile, SigningSecretKey.new()) },
    )
}

/** A random id for this installation, kept in the state folder so endpoints stay the same. */
private fun loadOrCreateDeviceId(stateDir: Path): String {
    val file = stateDir.resolve("device-id")
    runCatching { Files.readString(file).trim() }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
    val deviceId = BinaryData.random(16).toHex()
    runCatching {
        ensureStateDir(stateDir)
        Files.writeString(file, deviceId)
    }
    return deviceId
}

/**
 * Pings every profile at once and keeps those that accept C2n, fastest first; connecting means a
 * full handshake over a fresh connection.
 */
internal class JvmClientConnectionProbe(
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
) : ClientConnectionProbe {
    private val pinger = ProfilePinger(httpClient)

    override suspend fun awaitConnected(connectionProfile: ClientConnectionProfile) {
        withJvmWebSocketFallback(connectionProfile) {
            probeC2nConnectivity(
                profile = connectionProfile,
                requestTimeoutMs = CONNECT_TIMEOUT_MS,
                openAttempts = 1,
                openConnection = ProbeConnectionFactory(httpClient, tcpDriver, connectionProfile)::invoke,
            )
        }
    }

    override suspend fun selectAvailableProfiles(
        connectionProfiles: List<ClientConnectionProfile>,
        limit: Int,
    ): List<ClientConnectionProfile> = coroutineScope {
        connectionProfiles.map { profile ->
            async {
                val startedAtMs = System.currentTimeMillis()
                val response = try {
                    withTimeoutOrNull(PING_TIMEOUT_MS) { pinger(profile) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ZetrTrace.log("jvm-probe", "ping failed node=${profile.endpointAddress} error=${e.message}")
                    null
                }
                if (response?.acceptC2n != true) {
                    ZetrTrace.log("jvm-probe", "node=${profile.endpointAddress} not available response=$response")
                }
                response?.takeIf { it.acceptC2n }?.let {
                    ClientConnectionPingResult(profile, System.currentTimeMillis() - startedAtMs, it)
                }
            }
        }.awaitAll()
            .filterNotNull()
            .sortedBy { it.roundTripMs }
            .take(limit.coerceAtLeast(0))
            .map { it.profile }
    }

    private companion object {
        const val PING_TIMEOUT_MS = 5_000L
        const val CONNECT_TIMEOUT_MS = 10_000L
    }
}

internal class JvmClientAuthGatewayFactory(
    private val sessionFactory: ClientSessionFactory,
) : ClientAuthGatewayFactory {
    override fun create(connectionProfile: ClientConnectionProfile): ClientAuthVaultGateway =
        VaultClientAuthGateway(connectionProfile, sessionFactory)
}

/**
 * The node's vault over a short-lived session per call. Look-ups go under a throwaway key; a
 * registration goes under the new identity's key, which first redeems the invite.
 */
internal class VaultClientAuthGateway(
    private val connectionProfile: ClientConnectionProfile,
    private val sessionFactory: ClientSessionFactory,
) : ClientAuthVaultGateway {
    private suspend fun <T> withVault(signingKey: SigningSecretKey, block: suspend (ClientSession, VaultClient) -> T): T {
        val session = sessionFactory(connectionProfile, signingKey)
        try {
            val vault = VaultClient(session, expectedSignerId = connectionProfile.nodePrincipalId)
            try {
                return block(session, vault)
            } finally {
                runCatching { vault.close() }
            }
        } finally {
            runCatching { session.close() }
        }
    }

    override suspend fun checkLoginAvailable(login: String, realm: String): Boolean =
        withVault(SigningSecretKey.new()) { _, vault ->
            vault.checkAliasAvailability(AliasAvailabilityCheckRequest(login, realm)).available
        }

    override suspend fun restoreIdentity(login: String, realm: String, passphrase: String): ClientIdentityVaultPayload =
        withVault(SigningSecretKey.new()) { _, vault ->
            vault.restoreSnapshotByAlias(login, realm, passphrase)?.decodeClientIdentityVaultPayload()
        } ?: throw AuthFailureException(
            AuthFailure(AuthFailureKind.INVALID_CREDENTIALS, "Invalid login or password."),
        )

    override suspend fun registerIdentity(
        login: String,
        realm: String,
        passphrase: String,
        inviteCode: String?,
        payload: ClientIdentityVaultPayload,
        preferredProfile: String?,
    ): ClientAuthBackupResult {
        val signingKey = payload.signingKey()
        return withVault(signingKey) { session, vault ->
            if (!inviteCode.isNullOrBlank()) {
                val admin = AdminClient(session, connectionProfile.nodePrincipalId, signingKey = signingKey)
                val redeemed = try {
                    admin.redeemInvite(inviteCode.trim())
                    true
                } catch (e: RemoteException) {
                    ZetrTrace.log("auth", "invite redeem refused code=${e.code}")
                    false
                } finally {
                    runCatching { admin.close() }
                }
                if (!redeemed) return@withVault invalidInvite()
            }
            val backup = vault.backupSnapshotAuto(
                login = login,
                realm = realm,
                passphrase = passphrase,
                snapshot = payload.toVaultSnapshot(),
                vaultId = payload.vaultId,
                ownerSigningKey = signingKey,
                preferredProfile = VaultKdfProfileId.entries.firstOrNull { it.name == preferredProfile },
                seq = 1,
            )
            val refusal = backup.putAlias.reason?.takeUnless { backup.putAlias.accepted }
                ?: backup.putVault.reason?.takeUnless { backup.putVault.accepted }
            when {
                backup.putAlias.accepted && backup.putVault.accepted ->
                    ClientAuthBackupResult(true, "Identity saved.", usedProfile = backup.usedProfile.name)
                refusal != null && "taken" in refusal -> {
                    val message = "This login is already taken."
                    ClientAuthBackupResult(false, message, failure = AuthFailure(AuthFailureKind.LOGIN_TAKEN, message))
                }
                refusal != null && "invite" in refusal -> invalidInvite()
                else -> ClientAuthBackupResult(false, "The node did not save your identity (${refusal ?: "refused"}).")
            }
        }
    }

    private fun invalidInvite(): ClientAuthBackupResult {
        val message = "The invite code is not valid."
        return ClientAuthBackupResult(false, message, failure = AuthFailure(AuthFailureKind.INVALID_INVITE, message))
    }
}

/**
 * Opens the messenger: a reconnecting shared session and a reconnecting RPC session to the
 * profile's node, each with its own endpoint id, watched by the health watchdog, with the
 * notification loop beside them.
 */
internal class JvmClientAppSessionFactory(
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
    private val localDataStoreFactory: (PrincipalId) -> ClientLocalDataStore,
    private val deviceId: String,
) : ClientAppSessionFactory {
    override suspend fun open(restoredSession: RestoredClientSession): ClientAppSession {
        val profile = restoredSession.connectionProfile
            ?: throw ConnectionUnavailableException("no connection profile for this session")
        val vaultId = requireNotNull(restoredSession.vaultId) { "session has no vault id" }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val messengerEndpointId = BinaryData.fromUtf8("$deviceId/messenger")
        val rpcEndpointId = BinaryData.fromUtf8("$deviceId/rpc")
        val shared = AutoReconnectC2nClientSession(
            scope = scope,
            connect = SharedConnectionFactory(httpClient, tcpDriver, profile)::invoke,
            expectedNodeSigningKey = profile.expectedNodeSigningKey,
            clientSigningKey = restoredSession.signingKey,
            endpointId = messengerEndpointId,
            sessionFactory = SharedSessionFactory(httpClient, tcpDriver, profile, restoredSession, scope, messengerEndpointId)::invoke,
        )
        val rpc = AutoReconnectC2nClientSession(
            scope = scope,
            connect = RpcConnectionFactory(httpClient, tcpDriver, profile)::invoke,
            expectedNodeSigningKey = profile.expectedNodeSigningKey,
            clientSigningKey = restoredSession.signingKey,
            endpointId = rpcEndpointId,
            sessionFactory = RpcSessionFactory(httpClient, tcpDriver, profile, restoredSession, scope, rpcEndpointId)::invoke,
        )
        val appSession = JvmClientAppSession(shared, rpc, deviceId, scope)
        val connected = withTimeoutOrNull(OPEN_TIMEOUT_MS) {
            shared.connectionState.first { it == ConnectionState.CONNECTED }
            rpc.connectionState.first { it == ConnectionState.CONNECTED }
        }
        if (connected == null) {
            appSession.close()
            throw ConnectionUnavailableException("the node did not accept the session in time")
        }
        val localDataStore = localDataStoreFactory(restoredSession.principalId)
            .also { store -> runCatching { store.reloadFromDisk() } }
        val managed = ManagedMessengerClientAppSession(
            delegate = appSession,
            contextFactory = { onPending ->
                MessengerSyncContext(
                    clientSession = shared,
                    ownerPrincipalId = restoredSession.principalId,
                    ownerSigningKey = restoredSession.signingKey,
                    vaultId = vaultId,
                    ownerDisplayName = restoredSession.login,
                    storeSession = rpc,
                    onEarlyMessagePreview = GroupMessageHandler(onPending)::invoke,
                    backgroundScope = scope,
                    localDataStore = localDataStore,
                )
            },
            localDataStore = localDataStore,
            signingKey = restoredSession.signingKey,
        )
        scope.launch { SessionHealthWatchdog(shared, profile, httpClient, tcpDriver)(this) }
        scope.launch { NotificationSessionLoop(httpClient, tcpDriver, profile, SigningSecretKey.new(), deviceId)(this) }
        return managed
    }

    private companion object {
        const val OPEN_TIMEOUT_MS = 15_000L
    }
}

/** The two sessions of a signed-in device; closing it closes both and stops its background work. */
internal class JvmClientAppSession(
    override val session: AutoReconnectC2nClientSession,
    override val rpcSession: AutoReconnectC2nClientSession,
    override val deviceId: String,
    private val scope: CoroutineScope,
) : ClientAppSession {
    override val connectionState: StateFlow<ConnectionState> = session.connectionState

    override suspend fun close() {
        runCatching { session.close() }
        runCatching { rpcSession.close() }
        scope.cancel()
    }
}
