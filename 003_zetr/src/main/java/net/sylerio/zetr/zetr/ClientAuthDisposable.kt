package net.sylerio.zetr.zetr

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import io.ktor.client.HttpClient

import kotlinx.coroutines.runBlocking

import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver

/**
 * Release handle for the JVM C2N host graph owned by the UI.
 *
 * Closes the shared TCP driver and then the HTTP client when disposed.
 */
class ClientAuthDisposable(
    private val scope: DisposableEffectScope,
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
) : DisposableEffectResult {
    /**
     * runBlocking waits for the driver to finish closing before the HTTP client is closed, and it
     * blocks the disposing thread until then.
     */
    override fun dispose() {
        try {
            runBlocking { tcpDriver.close() }
        } catch (_: Throwable) {
            // Driver close failures must not prevent the HTTP client from being closed.
        }
        httpClient.close()
    }
}
