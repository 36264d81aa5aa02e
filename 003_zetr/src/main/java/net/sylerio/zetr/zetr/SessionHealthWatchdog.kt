package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import net.sylerio.zetr.bus.protocol.AutoReconnectC2nClientSession
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.trace.ZetrTrace

/**
 * Periodic probe every 90 s to detect silent connection death.
 *
 * Probes over a freshly opened connection rather than through [sharedSession]
 * so that a broken shared socket cannot produce a false-healthy result. Forces
 * a reconnect only after two consecutive failed probes.
 */
internal class SessionHealthWatchdog(
    private val sharedSession: AutoReconnectC2nClientSession,
    private val connectionProfile: ClientConnectionProfile,
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        var consecutiveFailures = 0
        while (scope.isActive) {
            // The delay comes first, so the first probe runs 90 s after start.
            delay(90_000L)
            // Resetting here means the two-failure count only covers probes taken while the shared
            // session reports CONNECTED.
            if (sharedSession.connectionState.value != ConnectionState.CONNECTED) {
                // Not connected; skip this cycle.
                consecutiveFailures = 0
                continue
            }
            // Any exception from the probe counts as a failure, including an 8 s request timeout.
            // At a 90 s interval, the earliest forced reconnect comes about 180 s after the link
            // dies.
            val alive = runCatching {
                probeC2nConnectivity(
                    profile           = connectionProfile,
                    requestTimeoutMs  = 8_000L,
                    openAttempts      = 1,
                    openConnection    = {
                        // Open a fresh connection — NOT via sharedSession —
                        // so a broken shared socket cannot mask a reconnect need.
                        openJvmC2nConnection(
                            httpClient        = httpClient,
                            tcpDriver         = tcpDriver,
                            connectionProfile = connectionProfile,
                        )
                    },
                )
            }.isSuccess
            if (alive) {
                consecutiveFailures = 0
            } else {
                consecutiveFailures++
                ZetrTrace.log(
                    "jvm-health-watchdog",
                    "probe failed consecutiveFailures=$consecutiveFailures node=${connectionProfile.endpointAddress}",
                )
                if (consecutiveFailures >= 2) {
                    // Reset before forcing, so another reconnect needs two new failures in a row.
                    consecutiveFailures = 0
                    sharedSession.forceReconnect()
                }
            }
        }
    }
}
