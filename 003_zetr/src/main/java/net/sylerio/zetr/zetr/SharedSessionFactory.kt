/*
 * Opens a signed C2N session for the messenger each time it is invoked. It takes the same inputs
 * as the RPC session factory, but uses the messenger endpoint id as the local endpoint.
 */
package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nClientSession
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.RestoredClientSession

/** Opens an authenticated [C2nClientSession] for the shared messenger session. */
internal class SharedSessionFactory(
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
    private val connectionProfile: ClientConnectionProfile,
    private val restoredSession: RestoredClientSession,
    private val sharedScope: CoroutineScope,
    private val messengerEndpointId: BinaryData,
) {
    /**
     * The signing key is read from restoredSession on every call, and the session runs in the
     * caller's sharedScope. Only localEndpointId tells this call apart from the RPC session
     * factory's.
     */
    suspend operator fun invoke(): C2nClientSession =
        openJvmC2nSession(
            httpClient = httpClient,
            tcpDriver = tcpDriver,
            connectionProfile = connectionProfile,
            signingKey = restoredSession.signingKey,
            scope = sharedScope,
            localEndpointId = messengerEndpointId,
        )
}
