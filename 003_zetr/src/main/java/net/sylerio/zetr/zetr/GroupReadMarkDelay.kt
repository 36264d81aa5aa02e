/*
 * Marks a group as read up to a timestamp after a one-second pause, first in the optional local
 * store, then through the messenger app session in a separately launched coroutine.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.sylerio.zetr.rpc.ClientLocalDataStore

internal class GroupReadMarkDelay(
    private val localDataStore: ClientLocalDataStore?,
    private val group: GroupSummary,
    private val session: AuthenticatedSession,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke(newestVisibleMs: Long) {
        // Zero or negative timestamps are ignored, so nothing is stored or sent.
        if (newestVisibleMs <= 0L) return
        // If the calling coroutine is cancelled during this wait, neither update happens.
        delay(1_000L)
        localDataStore?.updateLastReadAtMs(group.id, newestVisibleMs)
        (session.appSession as? MessengerClientAppSession)?.let { appSession ->
            scope.launch {
                GroupReadMarkUpdater(
                    session = appSession,
                    group = group,
                    newestVisibleMs = newestVisibleMs,
                )()
            }
        }
    }
}
