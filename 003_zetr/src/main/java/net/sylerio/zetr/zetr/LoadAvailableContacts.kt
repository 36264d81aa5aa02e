package net.sylerio.zetr.zetr

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.delay

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.ConnectionState

import selnero.Contact

/**
 * Loads contacts from the real store when a vault exists.
 *
 * The local demo catalog is only used before sign-in/restore completes.
 * Once the app is authenticated, the vault is the source of truth even
 * if it currently contains no contacts.
 */
internal suspend fun ProduceStateScope<List<Contact>>.loadAvailableContacts(
    rpcConnectionState: ConnectionState,
    appSession: ClientAppSession?,
    vaultId: BinaryData?,
    useDemoData: Boolean,
    defaultContacts: List<Contact>,
    session: AuthenticatedSession,
) {
    traceHomeUi("contacts-state start rpc=$rpcConnectionState appSession=${appSession != null} vault=${vaultId != null}")
    if (appSession == null || vaultId == null) {
        traceHomeUi("contacts-state demo")
        value = if (useDemoData) defaultContacts else emptyList()
        return
    }

    // Without a connection the current value is kept rather than replaced with empty or demo data.
    if (rpcConnectionState != ConnectionState.CONNECTED) {
        traceHomeUi("contacts-state skip rpc=$rpcConnectionState")
        return
    }

    // Up to 21 attempts with 250 ms pauses between them: 20 pauses, about 5 s, with no pause after
    // the last.
    repeat(21) { attempt ->
        val loaded = runCatching { loadPersistedContacts(session = session) }.getOrNull()
        if (loaded != null) {
            traceHomeUi("contacts-state ok attempt=$attempt count=${loaded.size}")
            value = loaded
            return
        }

        traceHomeUi("contacts-state retry attempt=$attempt")
        if (attempt < 20) delay(250L)
    }

    traceHomeUi("contacts-state failed")
    // When every attempt fails, an empty list is shown, never the demo catalog.
    value = emptyList()
}
