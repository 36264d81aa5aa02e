/*
 * Brings the app to a ready entry state by finding and connecting to a live deployed node. Crypto
 * is initialized first. Without a probe, it reports a demo Ready state and returns. With a probe,
 * each round asks for up to two available node profiles and tries to connect to each in turn. The
 * first success reports Ready and ends the function. Otherwise it records the failure, reports
 * Waiting, pauses and starts a new round, with no retry limit. Every state passes through
 * setEntryState, which drops repeats.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.delay
import net.sylerio.crypto2.initCrypto

internal suspend fun runAppEntry(
    connectionProbe: ClientConnectionProbe?,
    currentState: AppEntryState,
    onStateChanged: (AppEntryState) -> Unit,
) {
    // Only a state that differs from the one shown is handed on.
    var shownState = currentState
    // Compares with != against the last reported state, so whether a repeat is dropped depends on
    // AppEntryState's equals.
    fun setEntryState(next: AppEntryState) {
        if (next != shownState) {
            shownState = next
            onStateChanged(next)
        }
    }
    initCrypto()
    setEntryState(
        if (connectionProbe == null) {
            AppEntryState.Ready(
                connectionProfile = null,
                nodeName = "Demo",
            )
        } else {
            AppEntryState.Waiting()
        },
    )

    // From here a probe is required. With no probe, the demo Ready state above is final.
    val probe = connectionProbe ?: return

    var lastFailure: String? = null
    while (true) {
        setEntryState(
            AppEntryState.Waiting(
                status = if (lastFailure == null) {
                    "Finding the fastest live node."
                } else {
                    "Finding another live node after the last failure."
                },
                failureMessage = lastFailure,
            ),
        )
        // Maps the selected profiles back to their deployed node entries. Profiles that match no
        // entry are dropped, and a throw while probing yields no candidates.
        val candidateNodes = try {
            probe.selectAvailableProfiles(
                DEPLOYED_NETWORK_NODE_PROFILES.map { it.connectionProfile },
                limit = 2,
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
                AppEntryState.Waiting(
                    nodeName = node.name,
                    status = if (lastFailure == null) {
                        "Connecting to ${node.name}."
                    } else {
                        "Trying ${node.name} after the last failure."
                    },
                    failureMessage = lastFailure,
                ),
            )
            // A failed connect stores its message, or a default text, and moves on to the next
            // candidate.
            try {
                probe.awaitConnected(node.connectionProfile)
            } catch (failure: Throwable) {
                lastFailure = failure.message ?: "Connection failed."
                continue
            }
            setEntryState(
                AppEntryState.Ready(
                    connectionProfile = node.connectionProfile,
                    nodeName = node.name,
                ),
            )
            connected = true
            break
        }
        if (connected) {
            return
        }

        // lastFailure is overwritten only when no candidate came back. Otherwise the last
        // connection error stays shown.
        if (candidateNodes.isEmpty()) {
            lastFailure = "No live C2N nodes accepted the ping request."
        }
        setEntryState(
            AppEntryState.Waiting(
                nodeName = candidateNodes.lastOrNull()?.name,
                status = "Couldn’t reach the fastest candidate nodes. Retrying discovery.",
                failureMessage = lastFailure,
            ),
        )

        // Waits 1,200 ms before starting the next discovery round.
        delay(1_200)
    }
}
