package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient

import net.sylerio.zetr.bus.protocol.C2nByteConnection
import net.sylerio.zetr.bus.protocol.C2nTcpConnectionDriver
import net.sylerio.zetr.rpc.ClientConnectionProfile

/** Opens a raw [C2nByteConnection] to the C2N endpoint. Used by the shared session. */
internal class SharedConnectionFactory(
    private val httpClient: HttpClient,
    private val tcpDriver: C2nTcpConnectionDriver,
    private val connectionProfile: ClientConnectionProfile,
) {
    /**
     * Nothing is cached, so every call, including one made after a drop, returns a newly opened
     * connection.
     */
    suspend operator fun invoke(): C2nByteConnection =
        openJvmC2nConnection(httpClient, tcpDriver, connectionProfile)
}
