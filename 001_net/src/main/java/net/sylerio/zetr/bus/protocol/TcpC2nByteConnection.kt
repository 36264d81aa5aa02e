/*
 * Wraps a TCP socket as a C2nByteConnection that exchanges frames, each sent as a 4-byte size
 * followed by the payload. A coroutine started at construction reads frames into a bounded
 * channel, which callers consume through incoming. Writers take a mutex so a prefix and its
 * payload stay adjacent. Both close and the end of the receive loop go through internalClose,
 * which marks the state CLOSED and releases the channel, socket and scope.
 */
package net.sylerio.zetr.bus.protocol

import io.ktor.network.selector.ActorSelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.readFully
import io.ktor.utils.io.readInt
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writeInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Byte pipe over a TCP socket using length-prefixed framing (a 4-byte size before each frame).
 * It carries opaque C2N frames.
 */
internal class TcpC2nByteConnection(
    private val socket: Socket,
    selector: ActorSelectorManager,
    private val ingressLimits: C2nIngressLimits,
    private val metrics: C2nIngressMetrics
) : C2nByteConnection {

    private val scope = CoroutineScope(SupervisorJob() + selector.coroutineContext)
    private val read = socket.openReadChannel()
    private val write = socket.openWriteChannel(autoFlush = true)
    private val writeLock = Mutex()
    private val _state = MutableStateFlow(ConnectionState.CONNECTED)
    val connectionState: StateFlow<ConnectionState> = _state
    /**
     * When the queue is full, receiveLoop suspends on send, so a slow consumer pauses reading from
     * the socket.
     */
    private val incomingFrames = Channel<BinaryData>(ingressLimits.perConnectionFrameQueueCapacity)
    override val incoming: Flow<BinaryData> = incomingFrames.receiveAsFlow()

    init {
        scope.launch {
            // The loop only leaves by throwing; runCatching absorbs that so internalClose always
            // runs afterwards.
            runCatching { receiveLoop() }
            internalClose()
        }
    }

    override suspend fun send(frame: BinaryData) {
        if (_state.value != ConnectionState.CONNECTED) throw ConnectionUnavailableException("connection is not available: ${_state.value}")
        writeLock.withLock {
            // A 5-byte frame goes out as the big-endian int 5, then the 5 bytes.
            write.writeInt(frame.size)
            write.writeFully(frame.toByteArray())
            write.flush()
        }
    }

    override suspend fun close() = internalClose()

    private suspend fun receiveLoop() {
        while (true) {
            val size = read.readInt()
            // Both checks run before allocating, so a corrupt prefix cannot force a huge
            // ByteArray.
            require(size >= 0) { "invalid c2n frame size: $size" }
            require(size <= ingressLimits.maxFrameBytes) { "c2n tcp frame exceeds ${ingressLimits.maxFrameBytes} bytes" }
            val bytes = ByteArray(size)
            read.readFully(bytes)
            incomingFrames.send(BinaryData.of(bytes))
        }
    }

    private suspend fun internalClose() {
        // Makes repeated calls, from close and the reader, return early.
        if (_state.value == ConnectionState.CLOSED) return
        _state.value = ConnectionState.CLOSED
        incomingFrames.close()
        runCatching { socket.close() }
        scope.cancel()
    }
}
