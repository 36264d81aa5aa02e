package net.sylerio.zetr.rpc

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.core.RightsTier
import net.sylerio.zetr.bus.protocol.AdminPorts
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Facade client for admin RPCs.
 *
 * It keeps the ClientSession/RpcClient mechanics in one place and exposes
 * typed methods.
 */
class AdminClient(
    clientSession: ClientSession,
    remoteId: PrincipalId,
    remotePort: UShort = AdminPorts.ADMIN_RPC,
    config: RpcClientConfig = RpcClientConfig(),
    signingKey: SigningSecretKey? = null,
) {
    /**
     * One RpcClient serves every call on this facade. Config values are read once here, and
     * sign-in is always automatic. The signing key may be null, and RpcClient decides what sign-in
     * then uses.
     */
    private val rpc = RpcClient(
        clientSession = clientSession,
        remoteId = remoteId,
        remotePort = remotePort,
        maxWait = config.maxWait,
        serverBusyRetryCount = config.serverBusyRetryCount,
        serverBusyRetryDelay = config.serverBusyRetryDelay,
        useAuthentication = true,
        signingKey = signingKey,
    )

    /** Read aggregate vault stats from remote side. */
    suspend fun getVaultStats() =
        rpc.exec(AdminRpc.vaultStatsGet, AdminVaultStatsGetRequest)

    /** Read SelfStore stats from remote side. */
    suspend fun getSelfStoreStats() =
        rpc.exec(AdminRpc.selfStoreStatsGet, AdminSelfStoreStatsGetRequest)

    /** Read metrics snapshot from remote side. */
    suspend fun getMetricsSnapshot() =
        rpc.exec(AdminRpc.metricsSnapshotGet, AdminMetricsSnapshotGetRequest)

    /** Read membership records known to the remote side. */
    suspend fun getMembership() =
        rpc.exec(AdminRpc.membershipGet, AdminMembershipGetRequest)

    /** Read E2E prekey stats from remote side. */
    suspend fun getE2ePrekeyStats() =
        rpc.exec(AdminRpc.e2ePrekeyStatsGet, AdminE2ePrekeyStatsGetRequest)

    /** Resolve effective access rights for one principal. */
    suspend fun getAccess(principalId: BinaryData): AdminAccessGetResult =
        rpc.exec(AdminRpc.accessGet, AdminAccessGetRequest(PrincipalId(principalId)))

    /** Create one access invite for a requested tier. */
    suspend fun createInvite(
        tier: RightsTier,
        expiresAtSec: Long,
        payload: BinaryData,
        usage: AdminAccessInviteUsage,
    ): AdminAccessInviteCreateResult =
        rpc.exec(
            AdminRpc.accessInviteCreate,
            AdminAccessInviteCreateRequest(
                tier = tier,
                expiresAtSec = expiresAtSec,
                payload = payload,
                usage = usage,
            )
        )

    /** Redeem one invite code for the authenticated caller. */
    suspend fun redeemInvite(code: String) =
        rpc.exec(
            AdminRpc.accessInviteRedeem,
            AdminAccessInviteRedeemRequest(code = code)
        )

    /** Close underlying RPC channel. */
    suspend fun close() {
        // Only the RpcClient is closed here. This class cannot reopen it, so make a new
        // AdminClient for any later calls.
        rpc.close()
    }
}
