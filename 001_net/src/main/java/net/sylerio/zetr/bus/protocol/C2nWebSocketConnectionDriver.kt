/*
 * Opens a WebSocket session through the injected connectSession function and wraps it in a
 * WebSocketC2nByteConnection that carries this driver's mode, ingress limits and metrics; every
 * connect call opens a fresh session.
 */
package net.sylerio.zetr.bus.protocol

import io.ktor.websocket.WebSocketSession

class C2nWebSocketConnectionDriver(
    private val mode: C2nWebSocketMode,
    private val ingressLimits: C2nIngressLimits,
    private val metrics: C2nIngressMetrics = NoopC2nIngressMetrics,
    private val connectSession: suspend (C2nEndpoint) -> WebSocketSession,
) {
    suspend fun connect(endpoint: C2nEndpoint): C2nByteConnection {
        val session = connectSession(endpoint)
        return WebSocketC2nByteConnection(
            session = session,
            mode = mode,
            ingressLimits = ingressLimits,
            metrics = metrics,
        )
    }
}
