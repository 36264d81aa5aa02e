/*
 * Wraps one RpcClient aimed at the diagnostics RPC port of a remote principal, which defaults to
 * the one named by the UTF-8 bytes of "node-diagnostics". It exposes a typed upload call, and
 * close releases the client.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.DiagnosticsPorts
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Low-level typed diagnostics client.
 */
class DiagnosticsClient(
    clientSession: ClientSession,
    remoteId: PrincipalId = PrincipalId(BinaryData.fromUtf8("node-diagnostics")),
    config: RpcClientConfig = RpcClientConfig()
) {
    /**
     * The session belongs to the caller and is never closed here; wait and busy-retry settings
     * are copied from config once, at construction.
     */
    private val rpc = RpcClient(
        clientSession = clientSession,
        remoteId = remoteId,
        remotePort = DiagnosticsPorts.DIAGNOSTICS_RPC,
        maxWait = config.maxWait,
        serverBusyRetryCount = config.serverBusyRetryCount,
        serverBusyRetryDelay = config.serverBusyRetryDelay,
    )

    /**
     * Packs the arguments into a DiagnosticsUploadRequest and runs it as the DiagnosticsRpc.upload
     * command, suspending until the typed result arrives. Omitted notes and loginName stay null,
     * matching the request model's defaults.
     */
    suspend fun upload(
        platform: String,
        appVersion: String,
        log: String,
        notes: String? = null,
        loginName: String? = null,
    ): DiagnosticsUploadResult =
        rpc.exec(
            DiagnosticsRpc.upload,
            DiagnosticsUploadRequest(
                platform = platform,
                appVersion = appVersion,
                log = log,
                notes = notes,
                loginName = loginName,
            )
        )

    /**
     * Only delegates to the inner RpcClient, since that is the sole resource this class holds.
     */
    suspend fun close() {
        rpc.close()
    }
}
