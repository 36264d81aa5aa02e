/*
 * Opens a C2N byte connection to one fixed profile through the stored HTTP client and TCP driver,
 * so a health probe can use its own connection.
 */
package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient

import net.sylerio.zetr.bus.protocol.C2nByteConnection
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.rpc.ClientConnectionProfile

/** Opens a fresh [C2nByteConnection] for health-probing a specific connection profile. */
internal class ProbeConnectionFactory(
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
    private val connectionProfile: ClientConnectionProfile,
) {
    /**
     * Nothing is cached here, so every call opens a new connection.
     */
    suspend operator fun invoke(): C2nByteConnection =
        openJvmC2nConnection(httpClient, tcpDriver, connectionProfile)
}
