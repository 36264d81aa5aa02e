package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import net.sylerio.crypto2.initCrypto

/**
 * Without a connection probe this sets a Ready "Demo" state with no profile and returns. Otherwise
 * it loops until a node connects or the coroutine is cancelled.
 */
suspend fun runNodeDiscovery(
    platformServices: ClientAuthPlatformServices,
    entryState: MutableState<AppEntryState>,
) {
    initCrypto()
    setEntryState(
        entryState,
        if (platformServices.connectionProbe == null) {
            AppEntryState.Ready(
                connectionProfile = null,
                selectedNodeName = "Demo",
            )
        } else {
            AppEntryState.Waiting()
        },
    )

    // A missing probe already produced the Ready state above, so the function ends here.
    val probe = platformServices.connectionProbe ?: return

    var lastFailure: String? = null
    while (true) {
        setEntryState(
            entryState,
            AppEntryState.Waiting(
                details = if (lastFailure == null) {
                    "Finding the fastest live node."
                } else {
                    "Finding another live node after the last failure."
                },
                lastFailure = lastFailure,
            ),
        )
        // A failed probe selection becomes an empty list, so the round counts as a failure and is
        // retried instead of throwing.
        val candidateNodes = try {
            // At most 2 profiles are asked for. Any returned profile that matches no deployed node
            // is dropped by mapNotNull.
            probe.selectAvailableProfiles(
                DEPLOYED_NETWORK_NODE_PROFILES.map { it.connectionProfile },
                maxWinners = 2,
            ).mapNotNull { profile ->
                DEPLOYED_NETWORK_NODE_PROFILES.firstOrNull { node ->
                    node.connectionProfile == profile
                }
            }
        } catch (failure: Throwable) {
            emptyList<DeployedNetworkNodeProfile>()
        }

        var connected = false
        for (node in candidateNodes) {
            setEntryState(
                entryState,
                AppEntryState.Waiting(
                    activeNodeName = node.name,
                    details = if (lastFailure == null) {
                        "Connecting to ${node.name}."
                    } else {
                        "Trying ${node.name} after the last failure."
                    },
                    lastFailure = lastFailure,
                ),
            )
            try {
                probe.awaitConnected(node.connectionProfile)
            } catch (failure: Throwable) {
                // Keep this message for the next Waiting state and move on to the next candidate.
                lastFailure = failure.message ?: "Connection failed."
                continue
            }
            setEntryState(
                entryState,
                AppEntryState.Ready(
                    connectionProfile = node.connectionProfile,
                    selectedNodeName = node.name,
                ),
            )
            connected = true
            break
        }
        if (connected) {
            return
        }

        // This replaces lastFailure only when there were no candidates. Otherwise the last
        // connection error stays visible.
        if (candidateNodes.isEmpty()) {
            lastFailure = "No live C2N nodes accepted the ping request."
        }
        setEntryState(
            entryState,
            AppEntryState.Waiting(
                activeNodeName = candidateNodes.lastOrNull()?.name,
                details = "Couldn’t reach the fastest candidate nodes. Retrying discovery.",
                lastFailure = lastFailure,
            ),
        )

        // Wait 1.2 s between discovery rounds. This delay is also where cancellation can stop the
        // loop.
        delay(1_200)
    }
}
