/*
 * Keeps one authenticated client-to-node session alive behind a single stable session object by
 * reconnecting in a background coroutine. The runner loop opens a session, checks it is still
 * connected after a short pause, stores it under sessionLock and forwards its incoming blocks into
 * one unbounded channel. When that stream ends, the runner clears and closes the session, marks
 * DISCONNECTED and waits before retrying. publish and commit poll for a stored, connected session.
 * close sets the closed flag and CLOSED state before cancelling the runner, then closes the
 * session and the channel.
 */
package net.sylerio.zetr.bus.protocol

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import kotlinx.coroutines.cancelAndJoin

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.trace.ZetrTrace

class AutoReconnectC2nClientSession(
    private val scope: CoroutineScope,
    private val connect: suspend () -> C2nByteConnection,
    private val expectedNodeSigningKey: BinaryData,
    private val clientSigningKey: SigningSecretKey,
    private val endpointId: BinaryData?,
    private val sessionFactory: (suspend () -> C2nClientSession)? = null,
    private val reconnectDelayMs: Long = 300,
) : AuthenticatedClientSession {
    override val clientId: BinaryData =
        BinaryData.of(clientSigningKey.verifyingKey.keyBytes)
    override val authenticationSigningKey: SigningSecretKey = clientSigningKey

    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val connectionState: StateFlow<ConnectionState> = _state

    /**
     * Unbounded, so the runner's send never suspends on a slow consumer; blocks from every
     * successive session arrive through this one flow.
     */
    private val incomingChannel = Channel<DeliveredClientBlock>(Channel.UNLIMITED)
    override val incoming: Flow<DeliveredClientBlock> = incomingChannel.receiveAsFlow()

    private val sessionLock = Mutex()
    /**
     * Null between connections and after forceReconnect; only the runner sets it, and all reads
     * and writes go through sessionLock.
     */
    private var session: C2nClientSession? = null
    /**
     * Volatile because the runner and callers of publish, awaitSession and close read it without
     * holding the lock.
     */
    @Volatile private var closed = false

    private val runner = scope.launch {
        while (scope.isActive && !closed) {
            trace("run-loop connect-start")
            val connected = runCatching {
                // A timeout throws inside runCatching, so a hung handshake counts as a failed
                // attempt and leads to a retry after reconnectDelayMs.
                withTimeout(10_000) {
                    sessionFactory?.invoke()
                        ?: C2nClientSession.connect(
                            scope,
                            connect(),
                            clientSigningKey,
                            expectedNodeSigningKey,
                            endpointId,
                        )
                }
            }.onFailure { error ->
                trace("run-loop connect-failed error=${error.message}")
            }.getOrNull()
            if (connected == null) {
                if (!closed) _state.value = ConnectionState.DISCONNECTED
                delay(reconnectDelayMs)
                continue
            }
            // Waits 100 ms and re-checks so that a session which drops right after the handshake
            // is discarded instead of being stored and reported as CONNECTED.
            delay(100)
            yield()
            if (connected.connectionState.value != ConnectionState.CONNECTED) {
                trace("run-loop unstable state=${connected.connectionState.value}")
                runCatching { connected.close() }
                if (!closed) _state.value = ConnectionState.DISCONNECTED
                delay(reconnectDelayMs)
                continue
            }
            sessionLock.withLock {
                session = connected
            }
            // A close() that ran meanwhile has set CLOSED, which stays.
            _state.update { if (it == ConnectionState.CLOSED) it else ConnectionState.CONNECTED }
            trace("run-loop connected")
            try {
                // Suspends here for as long as the session's incoming flow runs.
                connected.incoming.collect { block ->
                    incomingChannel.send(block)
                }
                trace("run-loop incoming-completed")
            } catch (error: Throwable) {
                trace("run-loop incoming-failed error=${error.message}")
            } finally {
                // Clears the field only if it still holds this session, because forceReconnect may
                // already have set it to null.
                sessionLock.withLock {
                    if (session === connected) session = null
                }
                runCatching { connected.close() }
                if (!closed) _state.value = ConnectionState.DISCONNECTED
                delay(reconnectDelayMs)
            }
        }
    }

    // Up to two attempts: a transport failure on the first one triggers or awaits a reconnect,
    // while protocol rejections are rethrown at once.
    override suspend fun publish(block: ClientBlock): BlockId {
        // Example: attempt 0 fails with an I/O error while the session is still stored and
        // CONNECTED, so forceReconnect runs and attempt 1 waits up to 10 s for a new one. If
        // neither attempt gets a session, the caller waits about 20 s before the exception below.
        repeat(2) { attempt ->
            val active = awaitSession(10_000) ?: return@repeat
            try {
                return active.publish(block)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: C2nProtocolException) {
                trace("publish rejected error=${e.message}")
                throw e
            } catch (_: Throwable) {
            }
            // A failed session that is still stored and CONNECTED has not been torn down by the
            // runner, so attempt 0 closes it itself. Otherwise it only waits for the runner.
            val sameSession = sessionLock.withLock { session === active }
            val shouldForceReconnect = sameSession && active.connectionState.value == ConnectionState.CONNECTED
            if (attempt == 0 && shouldForceReconnect) {
                trace("publish failed attempt=$attempt forcing-reconnect")
                forceReconnect()
                return@repeat
            }
            if (attempt == 0) {
                trace("publish failed attempt=$attempt waiting-for-reconnect")
                return@repeat
            }
        }
        throw ConnectionUnavailableException("connection is not available: ${_state.value}")
    }

    override suspend fun commit(blockId: BlockId) {
        // Makes only one attempt, and any failure from commit reaches the caller unchanged.
        val current = awaitSession(10_000) ?: throw ConnectionUnavailableException("connection is not available: ${_state.value}")
        current.commit(blockId)
    }

    suspend fun forceReconnect() {
        sessionLock.withLock {
            // Does nothing when no session is stored.
            val current = session ?: return
            trace("force-reconnect")
            runCatching { current.close() }
            session = null
        }
        _state.value = ConnectionState.DISCONNECTED
    }

    /**
     * Polls every 25 ms and returns null on timeout, after close, or once the state is CLOSED. A
     * stored session counts only while it reports CONNECTED.
     */
    private suspend fun awaitSession(timeoutMillis: Long): C2nClientSession? {
        return withTimeoutOrNull(timeoutMillis) {
            while (true) {
                if (closed) return@withTimeoutOrNull null
                val current = sessionLock.withLock { session }
                if (current != null && current.connectionState.value == ConnectionState.CONNECTED) {
                    return@withTimeoutOrNull current
                }
                if (_state.value == ConnectionState.CLOSED) return@withTimeoutOrNull null
                delay(25)
            }
            // The loop above only exits by returning, so this value serves only to give the block
            // a type.
            @Suppress("UNREACHABLE_CODE")
            null
        }
    }

    override suspend fun close() {
        if (closed) return
        closed = true
        _state.value = ConnectionState.CLOSED
        // The runner is cancelled before the session is closed, so it cannot store a new session
        // afterwards.
        runner.cancelAndJoin()
        sessionLock.withLock {
            session?.close()
            session = null
        }
        // Closing the channel ends the incoming flow for its collectors.
        incomingChannel.close()
    }

    private fun trace(message: String) {
        // Tags each trace line with the first 8 hex characters of clientId.
        ZetrTrace.log("c2n-auto-reconnect", "client=${clientId.toHex().take(8)} $message")
    }
}
