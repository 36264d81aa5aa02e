/*
 * Runs an endless loop over messengerSyncService.collectIncoming and bumps the messenger version
 * for each accepted item, so only a thrown CancellationException leaves the loop.
 */
package net.sylerio.zetr.zetr

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal suspend fun ManagedMessengerClientAppSession.runIncomingLoop() {
    // Keeps collecting incoming blocks; restarts after completion or after a short pause on failure.
    while (true) {
        trace("incoming-loop start")
        try {
            messengerSyncService.collectIncoming { _ ->
                trace("incoming-loop accepted")
                bumpMessengerVersion()
            }
            trace("incoming-loop completed")
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation stops the loop instead of being treated as a
            // failure and retried.
            throw error
        } catch (error: Throwable) {
            trace("incoming-loop failed error=${error.message}")
            delay(500)
        }
    }
}
