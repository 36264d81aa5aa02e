// Stand-in for the node, which is not in this repository: the node side of the C2n transports.
package net.sylerio.zetr.node

import io.ktor.network.sockets.Socket
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readFully
import io.ktor.utils.io.readInt
import io.ktor.utils.io.readLineStrict
import io.ktor.utils.io.writeFully
import io.ktor.utils.io.writeInt
import io.ktor.utils.io.writeStringUtf8
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.mp_tools.decodeBase64Url
import net.sylerio.mp_tools.encodeToBase64Url
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.C2nWebSocketMode

/**
 * One client connection as the node sees it: whole C2n frames in, whole frames out.
 * receive() returns null once the peer has gone.
 */
internal interface NodeLink {
    val label: String

    suspend fun receive(): BinaryData?

    suspend fun send(frame: BinaryData)

    suspend fun close()
}

/** Frames are big enough for a 1 MiB pull block plus its envelopes. */
internal const val NODE_MAX_FRAME_BYTES: Int = 4 * 1024 * 1024

/** "GET " read as the first four bytes: never a valid frame length, since it exceeds the limit. */
private val HTTP_GET_PREFIX = "GET ".encodeToByteArray()

internal fun isHttpGetPrefix(head: ByteArray): Boolean = head.contentEquals(HTTP_GET_PREFIX)

/**
 * TCP framing: a 4-byte big-endian length before each frame. The first length was already read
 * by the listener while it looked for an HTTP GET.
 */
internal class TcpNodeLink(
    private val socket: Socket,
    private val input: ByteReadChannel,
    private val output: ByteWriteChannel,
    firstLength: Int,
) : NodeLink {
    override val label: String = "tcp:${socket.remoteAddress}"
    private var pendingLength: Int? = firstLength
    private val writeLock = Mutex()

    override suspend fun receive(): BinaryData? = runCatching {
        val size = pendingLength ?: input.readInt()
        pendingLength = null
        require(size in 0..NODE_MAX_FRAME_BYTES) { "invalid c2n frame size: $size" }
        val bytes = ByteArray(size)
        input.readFully(bytes)
        BinaryData.of(bytes)
    }.getOrNull()

    override suspend fun send(frame: BinaryData) {
        writeLock.withLock {
            output.writeInt(frame.size)
            output.writeFully(frame.unsafeByteArray)
            output.flush()
        }
    }

    override suspend fun close() {
        runCatching { socket.close() }
    }
}

/**
 * One C2n frame per WebSocket message. The mode is taken from the first data frame the client
 * sends (binary, or base64url text) and replies go out in that mode; frames of the other kind
 * are ignored afterwards, as the client does.
 */
internal class WebSocketNodeLink(
    private val session: WebSocketSession,
) : NodeLink {
    override val label: String = "ws"
    private var mode: C2nWebSocketMode? = null
    private val writeLock = Mutex()

    override suspend fun receive(): BinaryData? {
        while (true) {
            val frame = try {
                session.incoming.receive()
            } catch (e: ClosedReceiveChannelException) {
                return null
            }
            when (frame) {
                is Frame.Binary -> if (mode != C2nWebSocketMode.TEXT_BASE64) {
                    mode = C2nWebSocketMode.BINARY
                    val bytes = frame.data.copyOf()
                    if (bytes.size > NODE_MAX_FRAME_BYTES) return null
                    return BinaryData.of(bytes)
                }
                is Frame.Text -> if (mode != C2nWebSocketMode.BINARY) {
                    mode = C2nWebSocketMode.TEXT_BASE64
                    val bytes = runCatching { frame.readText().decodeBase64Url() }.getOrNull() ?: return null
                    if (bytes.size > NODE_MAX_FRAME_BYTES) return null
                    return BinaryData.of(bytes)
                }
                is Frame.Close -> return null
                else -> Unit
            }
        }
    }

    override suspend fun send(frame: BinaryData) {
        writeLock.withLock {
            when (mode) {
                C2nWebSocketMode.TEXT_BASE64 -> session.send(Frame.Text(frame.unsafeByteArray.encodeToBase64Url()))
                else -> session.send(Frame.Binary(true, frame.toByteArray()))
            }
        }
    }

    override suspend fun close() {
        runCatching { session.close() }
    }
}

/**
 * Answers the HTTP GET whose first four bytes the TCP listener has already read: the ping path
 * gets the ping JSON, any other path 404. The connection is closed afterwards.
 */
internal suspend fun answerTcpHttpGet(input: ByteReadChannel, output: ByteWriteChannel, pingJson: String) {
    val requestLine = input.readLineStrict(HTTP_LINE_LIMIT) ?: return
    // Headers are read up to the blank line and not used.
    while (true) {
        val line = input.readLineStrict(HTTP_LINE_LIMIT) ?: break
        if (line.isEmpty()) break
    }
    val path = requestLine.substringBefore(' ').substringBefore('?')
    val (status, body) = if (path == C2N_PING_PATH) {
        "200 OK" to pingJson
    } else {
        "404 Not Found" to ""
    }
    val bodyBytes = body.encodeToByteArray()
    output.writeStringUtf8(
        "HTTP/1.1 $status\r\n" +
            "Content-Type: application/json\r\n" +
            "Content-Length: ${bodyBytes.size}\r\n" +
            "Connection: close\r\n\r\n"
    )
    output.writeFully(bodyBytes)
    output.flush()
}

internal const val C2N_PING_PATH = "/c2n/ping"
private const val HTTP_LINE_LIMIT = 8192L
internal const val C2N_WEBSOCKET_PATH = "/c2n"
