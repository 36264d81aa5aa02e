/*
 * Calls the node's E2E prekey service over a single RpcClient. Each gateway method wraps its
 * arguments in a request type, sends it with rpc.exec under the matching E2eRpc descriptor, and
 * returns the reply or one field of it. Wait, retry and authentication settings are taken from
 * RpcClientConfig at construction. The public constructor always targets the "node-e2e" principal
 * on E2ePorts.E2E_RPC, whatever id and port are passed. Callers call close once they are finished
 * with the client.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.E2ePorts
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle
import net.sylerio.zetr.bus.protocol.PrincipalId

class E2eClient private constructor(
    clientSession: ClientSession,
    remoteId: PrincipalId,
    expectedSignerId: BinaryData,
    remotePort: UShort,
    config: RpcClientConfig,
) : E2ePrekeyGateway {
    /**
     * Convenience constructor for node E2E prekey service access. The remote id and service port are
     * fixed; the passed id and port are ignored.
     */
    constructor(
        session: ClientSession,
        @Suppress("UNUSED_PARAMETER") ignoredId: BinaryData,
        expectedSignerId: BinaryData,
        @Suppress("UNUSED_PARAMETER") ignoredPort: UShort,
        config: RpcClientConfig,
        @Suppress("UNUSED_PARAMETER") ignored: Int = 0,
    ) : this(
        clientSession = session,
        remoteId = PrincipalId(BinaryData.fromUtf8("node-e2e")),
        expectedSignerId = expectedSignerId,
        remotePort = E2ePorts.E2E_RPC,
        config = config,
    )

    /**
     * Config fields are read once here; the raw signer bytes are wrapped as a PrincipalId for
     * verifying replies.
     */
    private val rpc = RpcClient(
        clientSession = clientSession,
        remoteId = remoteId,
        expectedSignerId = PrincipalId(expectedSignerId),
        remotePort = remotePort,
        maxWait = config.maxWait,
        serverBusyRetryCount = config.serverBusyRetryCount,
        serverBusyRetryDelay = config.serverBusyRetryDelay,
        useAuthentication = config.useAuthentication,
    )

    override suspend fun putPrekeyBundle(bundle: E2ePrekeyBundle): E2ePrekeyPutResult =
        rpc.exec(E2eRpc.putPrekeyBundle, E2ePrekeyPutRequest(bundle))

    override suspend fun getPrekeyBundles(
        ownerPrincipalId: PrincipalId,
        includeExpired: Boolean,
    ): List<E2ePrekeyBundle> =
        rpc.exec(E2eRpc.getPrekeyBundle, E2ePrekeyGetRequest(ownerPrincipalId, includeExpired)).bundles

    override suspend fun releasePrekeyClaim(
        ownerPrincipalId: PrincipalId,
        claimId: BinaryData,
    ) {
        // Any reply value is discarded, so the method returns Unit.
        rpc.exec(E2eRpc.releasePrekeyClaim, E2ePrekeyReleaseClaimRequest(ownerPrincipalId, claimId))
    }

    suspend fun close() {
        rpc.close()
    }
}
