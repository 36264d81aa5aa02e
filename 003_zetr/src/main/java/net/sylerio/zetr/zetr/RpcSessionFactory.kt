/*
 * Opens a signed C2N session for RPC each time it is invoked. It uses the signing key from the
 * restored session, a scope supplied from outside, and the RPC endpoint id as the local endpoint.
 */
package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.RestoredClientSession

/** Opens an authenticated [C2nClientSession] for RPC calls. */
internal class RpcSessionFactory(
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
    private val connectionProfile: ClientConnectionProfile,
    private val restoredSession: RestoredClientSession,
    private val sharedScope: CoroutineScope,
    private val rpcEndpointId: BinaryData,
) {
    /**
     * Unlike ClientSessionFactory, this reuses the caller's sharedScope instead of creating a
     * scope. It also sets localEndpointId, and the signing key is read from restoredSession on
     * every call.
     */
    suspend operator fun invoke(): C2nClientSession =
        openJvmC2nSession(
            httpClient = httpClient,
            tcpDriver = tcpDriver,
            connectionProfile = connectionProfile,
            signingKey = restoredSession.signingKey,
            scope = sharedScope,
            localEndpointId = rpcEndpointId,
        )
}
