package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.bus.protocol.NotificationEvent
import net.sylerio.zetr.rpc.ClientConnectionProfile
import net.sylerio.zetr.rpc.NotificationClient

/**
 * Opens a notification C2N session with [notifKey], registers its verifying
 * key, and listens for message-arrival pings. Each iteration uses its own
 * isolated scope so that a dropped C2N stream doesn't tear down the outer
 * scope. Retries after 5 seconds on each failure; stops when the event stream
 * ends normally or the scope is no longer active.
 */
internal class NotificationSessionLoop(
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
    private val connectionProfile: ClientConnectionProfile,
    private val notifKey: SigningSecretKey,
    private val deviceId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            val error = runCatching {
                // Each attempt gets a fresh supervisor scope, cancelled in finally, so a failed or
                // finished attempt leaves none of its session coroutines running.
                val notifScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
                val notifSession = openJvmC2nSession(
                    httpClient, tcpDriver, connectionProfile, notifKey, notifScope,
                )
                try {
                    val notifClient = NotificationClient(notifSession)
                    // Register the notification key's verifying key for this device.
                    val notifId = BinaryData.of(notifKey.verifyingKey.keyBytes)
                    // Registration runs on every new session, so each retry registers again before
                    // it collects events.
                    notifClient.register(notifId, deviceId)
                    notifClient.openEventStream().collect { event ->
                        when (event) {
                            is NotificationEvent.Ping -> {
                                // Message arrived: show a generic notification.
                                JvmDesktopNotifications.showNotification(
                                    title   = "zetr",
                                    body    = "You have new messages",
                                )
                            }
                            is NotificationEvent.Read -> {}
                        }
                    }
                } finally {
                    notifScope.cancel()
                }
            }.exceptionOrNull() ?: break
            // A null error means the stream ended normally and the loop has already exited.
            // runCatching also catches cancellation, so it is rethrown here to stop rather than
            // retry.
            if (error is CancellationException) throw error
            // Fixed 5 s pause between attempts, with no growing backoff.
            delay(5_000L)
        }
    }
}
