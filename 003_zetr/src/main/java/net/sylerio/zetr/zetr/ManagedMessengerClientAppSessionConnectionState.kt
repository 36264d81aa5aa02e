/*
 * Reacts to each connection state: when CONNECTED, it reconciles and drains the outbox, and bumps
 * the messenger version only if the drain reports a change.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.ConnectionState

private suspend fun ManagedMessengerClientAppSession.watchConnectionState() {
    connectionState.collect { state ->
        trace("connection-state=$state")
        // A failed drain counts as "nothing changed".
        val drained = if (state == ConnectionState.CONNECTED) {
            runCatching { reconcileAndDrainOutbox("connection-state") }.getOrDefault(false)
        } else {
            // Any other state skips the drain entirely.
            false
        }
        if (drained) {
            trace("connection-state drain-outbox changed=true")
            bumpMessengerVersion()
        }
    }
}
