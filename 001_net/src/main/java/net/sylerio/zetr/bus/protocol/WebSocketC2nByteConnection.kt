/*
 * Adapts a Ktor WebSocket session into a byte connection whose frames travel either as binary
 * frames or as base64url text, depending on the mode. A coroutine started at construction reads
 * session frames and drops those of the other kind. It checks each payload against the ingress
 * size limit and queues it in a bounded channel that callers read through the incoming flow. Sends
 * pass through a mutex so concurrent writers never interleave. When the receive loop ends for any
 * reason, the connection becomes CLOSED, which ends the incoming flow and rejects later sends.
 */
package net.sylerio.zetr.bus.protocol

import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.mp_tools.decodeBase64Url
import net.sylerio.mp_tools.encodeToBase64Url

internal class WebSocketC2nByteConnection(
    private val session: WebSocketSession,
    private val mode: C2nWebSocketMode,
    private val ingressLimits: C2nIngressLimits,
    private val metrics: C2nIngressMetrics,
) : C2nByteConnection {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _connectionState = MutableStateFlow(ConnectionState.CONNECTED)
    private val connectionState: StateFlow<ConnectionState> = _connectionState
    /**
     * The channel is bounded, so once it is full the receive loop suspends and stops reading from
     * the session until a consumer catches up.
     */
    private val incomingFrames = Channel<BinaryData>(ingressLimits.perConnectionFrameQueueCapacity)
    override val incoming: Flow<BinaryData> = incomingFrames.receiveAsFlow()
    private val sendLock = Mutex()

    init {
        scope.launch {
            // runCatching also catches the require failures below, so an oversized or undecodable
            // frame ends the loop and closes the connection.
            runCatching { receiveLoop() }
            internalClose()
        }
    }

    override suspend fun send(frame: BinaryData) {
        if (_connectionState.value != ConnectionState.CONNECTED) {
            throw ConnectionUnavailableException("connection is not available: ${_connectionState.value}")
        }
        sendLock.withLock {
            when (mode) {
                C2nWebSocketMode.BINARY -> session.send(Frame.Binary(true, frame.toByteArray()))
                C2nWebSocketMode.TEXT_BASE64 -> session.send(Frame.Text(frame.toByteArray().encodeToBase64Url()))
            }
        }
    }

    override suspend fun close() {
        internalClose()
    }

    private suspend fun receiveLoop() {
        while (true) {
            val frame = try {
                session.incoming.receive()
            } catch (e: ClosedReceiveChannelException) {
                break
            }
            when (frame) {
                is Frame.Binary -> if (mode == C2nWebSocketMode.BINARY) {
                    // The payload is copied so the queued bytes do not share the frame's array.
                    val payload = frame.data.copyOf()
                    require(payload.size <= ingressLimits.maxFrameBytes) {
                        "c2n websocket frame exceeds ${ingressLimits.maxFrameBytes} bytes"
                    }
                    enqueueIncoming(BinaryData.of(payload))
                }
                is Frame.Text -> if (mode == C2nWebSocketMode.TEXT_BASE64) {
                    val encoded = frame.readText()
                    // The estimate lets a huge text frame be rejected before its decoded bytes are
                    // allocated; for example, "QUJD" estimates 3 bytes and "QQ==" estimates 1.
                    require(decodedBase64Size(encoded) <= ingressLimits.maxFrameBytes) {
                        "c2n websocket frame exceeds ${ingressLimits.maxFrameBytes} bytes"
                    }
                    val decoded = encoded.decodeBase64Url()
                    // Unpadded input is underestimated, so the size is checked again after
                    // decoding; for example, "QUI" estimates 3/4*3 = 0 but decodes to 2 bytes.
                    require(decoded.size <= ingressLimits.maxFrameBytes) {
                        "c2n websocket frame exceeds ${ingressLimits.maxFrameBytes} bytes"
                    }
                    enqueueIncoming(BinaryData.of(decoded))
                }
                is Frame.Close -> break
                else -> Unit
            }
        }
    }

    private suspend fun internalClose() {
        // Both close() and the end of the receive loop call this, and the guard makes the second
        // call return at once.
        if (_connectionState.value == ConnectionState.CLOSED) return
        _connectionState.value = ConnectionState.CLOSED
        // Closing the channel completes the incoming flow once already queued frames are drained.
        incomingFrames.close()
        runCatching { session.close() }
        scope.cancel()
    }

    private suspend fun enqueueIncoming(frame: BinaryData) {
        incomingFrames.send(frame)
    }

    companion object {
        // Estimates the decoded payload size so oversized frames are rejected before decoding.
        private fun decodedBase64Size(encoded: String): Int {
            val padding = encoded.takeLastWhile { it == '=' }.length
            return encoded.length / 4 * 3 - padding
        }
    }
}
