/*
 * Closed set of entry phases: crypto setup, waiting for a node, or ready with one.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ClientConnectionProfile

internal sealed interface AppEntryState {
    data object InitializingCrypto : AppEntryState
    /**
     * The defaults make a bare Waiting() mean no node and no failure.
     */
    data class Waiting(
        val nodeName: String? = null,
        val status: String = "Looking for a live node.",
        val failureMessage: String? = null,
    ) : AppEntryState

    data class Ready(
        val nodeName: String,
        val connectionProfile: ClientConnectionProfile?,
    ) : AppEntryState
}
