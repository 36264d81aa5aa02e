/*
 * Fills a Compose produced state with the group list. With no app session or vault id it shows the
 * demo groups or an empty list; with the RPC link not connected it leaves the state alone.
 * Otherwise it retries loading persisted groups, treating any thrown exception as a failed
 * attempt.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ConnectionState
import selnero.Contact

internal suspend fun ProduceStateScope<List<GroupSummary>>.loadAvailableGroups(
    rpcConnectionState: ConnectionState,
    appSession: ClientAppSession?,
    vaultId: BinaryData?,
    contacts: List<Contact>,
    refreshToken: Int,
    useDemoData: Boolean,
    demoGroups: List<GroupSummary>,
    session: AuthenticatedSession,
) {
    traceHomeUi("groups-state start rpc=$rpcConnectionState appSession=${appSession != null} vault=${vaultId != null} contacts=${contacts.size} refresh=$refreshToken")
    if (appSession == null || vaultId == null) {
        traceHomeUi("groups-state demo")
        value = if (useDemoData) demoGroups else emptyList()
        return
    }
    // Returning without assigning keeps whatever value the state already holds, so a disconnect
    // does not clear a list that was shown before.
    if (rpcConnectionState != ConnectionState.CONNECTED) {
        traceHomeUi("groups-state skip rpc=$rpcConnectionState")
        return
    }
    // Up to 21 attempts, 250 ms apart, before giving up with an empty list.
    repeat(21) { attempt ->
        val groups = runCatching { loadPersistedGroups(session, contacts) }.getOrNull()
        if (groups != null) {
            traceHomeUi("groups-state ok attempt=$attempt count=${groups.size}")
            value = groups
            return
        }
        traceHomeUi("groups-state retry attempt=$attempt")
        // There is no delay after the final attempt, so the longest total wait is 20 × 250 ms = 5
        // s before the empty list is set.
        if (attempt < 20) {
            delay(250)
        }
    }
    traceHomeUi("groups-state failed")
    value = emptyList()
}
