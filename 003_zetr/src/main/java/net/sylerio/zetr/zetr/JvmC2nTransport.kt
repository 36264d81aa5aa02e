package net.sylerio.zetr.zetr

import java.net.URI

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nByteConnection
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nEndpoint
import net.sylerio.zetr.bus.protocol.C2nIngressLimits
import net.sylerio.zetr.bus.protocol.C2nPingResponse
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.C2nWebSocketConnectionDriver
import net.sylerio.zetr.bus.protocol.C2nWebSocketMode
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.trace.ZetrTrace

internal const val TCP_C2N_TRANSPORT_PROFILE = "tcp-c2n-v1"
internal const val WS_C2N_TRANSPORT_PROFILE = "ws-c2n-v1"

/** A 1 MiB pull block plus its framing must pass, also as base64url text. */
internal const val JVM_C2N_MAX_FRAME_BYTES: Int = 4 * 1024 * 1024

/** Ingress limits of every driver the desktop app builds. */
internal val JVM_C2N_INGRESS_LIMITS = C2nIngressLimits(maxFrameBytes = JVM_C2N_MAX_FRAME_BYTES)

private val pingJson = Json { ignoreUnknownKeys = true }

/**
 * One spelling per WebSocket address: scheme and host lower-cased, the default port and a
 * trailing slash dropped, the fragment ignored.
 */
internal fun canonicalBinaryWebSocketAddress(address: String): String {
    val uri = runCatching { URI(address.trim()) }.getOrNull() ?: return address.trim()
    val scheme = uri.scheme?.lowercase() ?: return address.trim()
    val host = uri.host?.lowercase() ?: return address.trim()
    val defaultPort = when (scheme) {
        "ws", "http" -> 80
        "wss", "https" -> 443
        else -> -1
    }
    val port = if (uri.port == -1 || uri.port == defaultPort) "" else ":${uri.port}"
    val path = uri.rawPath.orEmpty().trimEnd('/')
    val query = uri.rawQuery?.let { "?$it" }.orEmpty()
    return "$scheme://$host$port$path$query"
}

/**
 * The HTTP address that answers the ping: `http://<host:port>` for TCP profiles, the WebSocket
 * URL's http(s) form for WebSocket profiles; both with the path /c2n/ping.
 */
internal fun c2nPingUrl(profile: ClientConnectionProfile): String =
    when (profile.transportProfileId) {
        TCP_C2N_TRANSPORT_PROFILE -> "http://${profile.endpointAddress}/c2n/ping"
        WS_C2N_TRANSPORT_PROFILE -> {
            val uri = URI(profile.endpointAddress.trim())
            val scheme = if (uri.scheme.equals("wss", ignoreCase = true)) "https" else "http"
            val port = if (uri.port == -1) "" else ":${uri.port}"
            "$scheme://${uri.host}$port/c2n/ping"
        }
        else -> error("unsupported transport profile: ${profile.transportProfileId}")
    }

/** Asks the node whether it takes C2n connections; throws when it does not answer. */
internal suspend fun pingJvmC2nNode(httpClient: HttpClient, profile: ClientConnectionProfile): C2nPingResponse {
    val response = httpClient.get(c2nPingUrl(profile))
    check(response.status.isSuccess()) { "ping failed with HTTP ${response.status.value}" }
    return pingJson.decodeFromString(C2nPingResponse.serializer(), response.bodyAsText())
}

/**
 * Opens a raw connection for the profile: TCP through the shared driver, WebSocket in the mode the
 * fallback registry prefers for that address (binary until binary failed there once).
 */
internal suspend fun openJvmC2nConnection(
    httpClient: HttpClient,
    tcpDriver: C2nTcpConnectionDriver,
    connectionProfile: ClientConnectionProfile,
): C2nByteConnection {
    val endpoint = C2nEndpoint(connectionProfile.transportProfileId, connectionProfile.endpointAddress)
    return when (connectionProfile.transportProfileId) {
        TCP_C2N_TRANSPORT_PROFILE -> tcpDriver.connect(endpoint)
        WS_C2N_TRANSPORT_PROFILE -> {
            val mode = if (JvmWebSocketFallbackRegistry.prefersText(endpoint.address)) {
                C2nWebSocketMode.TEXT_BASE64
            } else {
                C2nWebSocketMode.BINARY
            }
            C2nWebSocketConnectionDriver(
                mode = mode,
                ingressLimits = JVM_C2N_INGRESS_LIMITS,
                connectSession = WebSocketSessionOpener(httpClient)::invoke,
            ).connect(endpoint)
        }
        else -> error("unsupported transport profile: ${connectionProfile.transportProfileId}")
    }
}

/**
 * Runs [attempt] once; when a WebSocket profile still in binary mode fails, its address is marked
 * for text frames and the attempt runs once more in text mode.
 */
internal suspend fun <T> withJvmWebSocketFallback(
    connectionProfile: ClientConnectionProfile,
    attempt: suspend () -> T,
): T {
    val address = connectionProfile.endpointAddress
    val canFallBack = connectionProfile.transportProfileId == WS_C2N_TRANSPORT_PROFILE &&
        !JvmWebSocketFallbackRegistry.prefersText(address)
    if (!canFallBack) return attempt()
    return try {
        attempt()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ZetrTrace.log("jvm-c2n", "binary websocket failed address=$address error=${e.message}; retrying with text frames")
        JvmWebSocketFallbackRegistry.markText(address)
        attempt()
    }
}

/** Opens a connection and completes the C2n handshake, pinning the profile's node key. */
internal suspend fun openJvmC2nSession(
    httpClient: HttpClient,
    tcpDriver: C2nTcpConnectionDriver,
    connectionProfile: ClientConnectionProfile,
    signingKey: SigningSecretKey,
    scope: CoroutineScope,
    localEndpointId: BinaryData? = null,
): C2nClientSession = withJvmWebSocketFallback(connectionProfile) {
    val connection = openJvmC2nConnection(httpClient, tcpDriver, connectionProfile)
    try {
        C2nClientSession.connect(
            scope,
            connection,
            signingKey,
            connectionProfile.expectedNodeSigningKey,
            localEndpointId,
        )
    } catch (e: Throwable) {
        runCatching { connection.close() }
        throw e
    }
}

/**
 * Proves the node is reachable: opens a fresh connection (up to [openAttempts] tries) and completes
 * a handshake under a throwaway key within [requestTimeoutMs]. Throws on failure.
 */
internal suspend fun probeC2nConnectivity(
    profile: ClientConnectionProfile,
    requestTimeoutMs: Long,
    openAttempts: Int,
    openConnection: suspend () -> C2nByteConnection,
) {
    val probeScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
        withTimeout(requestTimeoutMs) {
            var connection: C2nByteConnection? = null
            var lastFailure: Throwable? = null
            repeat(openAttempts.coerceAtLeast(1)) {
                if (connection == null) {
                    connection = runCatching { openConnection() }
                        .onFailure { if (it is CancellationException) throw it; lastFailure = it }
                        .getOrNull()
                }
            }
            val opened = connection ?: throw (lastFailure ?: IllegalStateException("no connection"))
            val session = try {
                C2nClientSession.connect(probeScope, opened, SigningSecretKey.new(), profile.expectedNodeSigningKey)
            } catch (e: Throwable) {
                runCatching { opened.close() }
                throw e
            }
            session.close()
        }
    } finally {
        probeScope.cancel()
    }
}
