package net.sylerio.zetr.zetr

import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.WebSocketSession

import net.sylerio.zetr.bus.protocol.C2nEndpoint

/** Opens a raw [WebSocketSession] to a C2N node's WebSocket endpoint. */
internal class WebSocketSessionOpener(
    private val httpClient: HttpClient,
) {
    /**
     * Uses endpoint.address unchanged as the WebSocket URL; connect and handshake failures
     * propagate to the caller.
     */
    suspend operator fun invoke(endpoint: C2nEndpoint): WebSocketSession =
        httpClient.webSocketSession(endpoint.address)
}
