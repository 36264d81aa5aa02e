/*
 * Builds the info panel's state in one pass. It opens a self-store client, and an admin client
 * when the connection profile names a node and the session is a MessengerClientAppSession. It then
 * fills usage and access, and separately the admin snapshot, in two independent try blocks. A
 * failure in the first block does not stop the second, and each block records its own error text
 * instead of throwing. Both blocks share the admin client, which is closed only after both have
 * finished.
 */
package net.sylerio.zetr.zetr

import kotlin.time.Clock
import kotlin.time.Instant

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import net.sylerio.zetr.rpc.AdminAccessView
import net.sylerio.zetr.rpc.RemoteException
import net.sylerio.zetr.rpc.SelfStoreClient
import net.sylerio.zetr.rpc.SelfStoreUsageGetResult

/**
 * isLoading defaults to true, so a freshly built state means a load is pending; loadInfoPanelState
 * returns it with isLoading set to false.
 */
internal data class InfoPanelState(
    val isLoading: Boolean = true,
    val storageUsage: SelfStoreUsageGetResult? = null,
    val access: AdminAccessView? = null,
    val adminBusSnapshot: AdminBusSnapshot? = null,
    val detailsError: String? = null,
    val adminError: String? = null,
    val loadedAt: Instant? = null,
)

/**
 * Reads the panel once: the caller's self-store usage and access tier, then the node statistics
 * the admin client reads. Each part fails on its own, with its message in the state.
 */
internal suspend fun loadInfoPanelState(session: AuthenticatedSession): InfoPanelState {
    /**
     * With no app session nothing is queried, and both sections show the same disconnected
     * message.
     */
    val appSession = session.appSession ?: return InfoPanelState(
        isLoading = false,
        detailsError = "Not connected to server.",
        adminError = "Not connected to server.",
        loadedAt = Clock.System.now(),
    )
    val nodeId = session.connectionProfile?.nodePrincipalId
    /**
     * admin stays null when there is no node id or the session is another type, and then both
     * sections report disconnection.
     */
    val admin = nodeId?.let { (appSession as? MessengerClientAppSession)?.openAdminClient(it) }
    var storageUsage: SelfStoreUsageGetResult? = null
    var access: AdminAccessView? = null
    var adminBusSnapshot: AdminBusSnapshot? = null
    var detailsError: String? = null
    var adminError: String? = null
    try {
        try {
            val selfStore = SelfStoreClient(appSession.rpcSession)
            try {
                storageUsage = selfStore.getUsage(session.principalId.value)
            } finally {
                // The self-store client is closed even if getUsage throws, and any failure while
                // closing is swallowed so it cannot replace the usage error.
                runCatching { selfStore.close() }
            }
            access = admin?.getAccess(session.principalId.value)?.access
            // Usage may already be filled here even though the details section reports
            // disconnection.
            if (admin == null) detailsError = "Not connected to server."
        } catch (e: CancellationException) {
            // Timeouts are recorded like any other error, while other cancellations are rethrown
            // so the caller's coroutine still stops.
            if (e !is TimeoutCancellationException) throw e
            detailsError = infoFailureText(e)
        } catch (e: Exception) {
            detailsError = infoFailureText(e)
        }
        try {
            if (admin == null) {
                adminError = "Not connected to server."
            } else {
                adminBusSnapshot = AdminBusSnapshot(
                    metrics = admin.getMetricsSnapshot(),
                    membership = admin.getMembership(),
                    selfStoreStats = admin.getSelfStoreStats(),
                    vaultStats = admin.getVaultStats(),
                    e2ePrekeyStats = admin.getE2ePrekeyStats(),
                )
            }
        } catch (e: CancellationException) {
            if (e !is TimeoutCancellationException) throw e
            adminError = infoFailureText(e)
        } catch (e: Exception) {
            adminError = infoFailureText(e)
        }
    } finally {
        admin?.let { runCatching { it.close() } }
    }
    return InfoPanelState(
        isLoading = false,
        storageUsage = storageUsage,
        access = access,
        adminBusSnapshot = adminBusSnapshot,
        detailsError = detailsError,
        adminError = adminError,
        loadedAt = Clock.System.now(),
    )
}

/** A refusal shows the node's code with its text; other failures their message. */
private fun infoFailureText(e: Exception): String =
    if (e is RemoteException) listOfNotNull(e.code, e.message).joinToString(": ") else e.message ?: e::class.simpleName ?: "error"
