/*
 * Opens TCP byte connections for endpoints of the "tcp-c2n-v1" profile. It splits the address at
 * its last colon into host and port. It then wraps each socket with the driver's ingress limits
 * and metrics. Every connection it makes shares one selector, which close() shuts down.
 */
package net.sylerio.zetr.bus.protocol

import io.ktor.network.selector.ActorSelectorManager
import io.ktor.network.sockets.aSocket
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

class C2nTcpConnectionDriver(
    private val ingressLimits: C2nIngressLimits = C2nIngressLimits(),
    private val metrics: C2nIngressMetrics = NoopC2nIngressMetrics,
    coroutineContext: CoroutineContext = Dispatchers.IO,
) {
    private val selector = ActorSelectorManager(coroutineContext)

    suspend fun connect(endpoint: C2nEndpoint): C2nByteConnection {
        require(endpoint.transportProfileId == "tcp-c2n-v1") {
            "unsupported endpoint transport profile: ${endpoint.transportProfileId}"
        }
        val address = endpoint.address
        val idx = address.lastIndexOf(':')
        // A colon that is missing, first or last fails, so "host:" and ":9000" are rejected.
        // "node1:9000" gives host "node1" and port 9000.
        require(idx > 0 && idx < address.length - 1) {
            "invalid tcp address: $address (expected host:port)"
        }
        val host = address.substring(0, idx)
        // A non-numeric port such as "node1:abc" fails with IllegalStateException from error().
        // The format checks above fail with IllegalArgumentException.
        val port = address.substring(idx + 1).toIntOrNull()
            ?: error("invalid tcp port in address: $address")
        val socket = aSocket(selector).tcp().connect(host, port)
        return TcpC2nByteConnection(
            socket,
            selector,
            ingressLimits,
            metrics,
        )
    }

    /**
     * The connections made by this driver were given this same selector.
     */
    fun close() {
        selector.close()
    }
}
