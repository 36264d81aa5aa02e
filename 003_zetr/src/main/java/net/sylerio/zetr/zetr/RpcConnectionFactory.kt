/*
 * Opens a C2N byte connection to one fixed profile through the stored HTTP client and TCP driver
 * each time it is invoked.
 */
package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient

import net.sylerio.zetr.bus.protocol.C2nByteConnection
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.rpc.ClientConnectionProfile

internal class RpcConnectionFactory(
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
    private val connectionProfile: ClientConnectionProfile,
) {
    /**
     * Nothing is cached, so each call returns a new connection, passed on with named arguments.
     */
    suspend operator fun invoke(): C2nByteConnection =
        openJvmC2nConnection(
            httpClient = httpClient,
            tcpDriver = tcpDriver,
            connectionProfile = connectionProfile,
        )
}
