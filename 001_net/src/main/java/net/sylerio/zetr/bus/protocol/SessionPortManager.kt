/*
 * Splits one client session's incoming blocks across per-port channels and hands out port
 * connections that publish through the same session. A router coroutine starts when the manager is
 * built, collects session.incoming, finds the target port under the mutex and forwards each block
 * together with a commit action. Blocks for ports that are not open are committed at once. Ports
 * below the allocation start are kept in an array indexed by port number, and all others in a map.
 * Ephemeral ports are handed out in rotation and held back for a cooldown after they close.
 * Shutdown may come from the router ending, the session closing or a caller; it closes every port
 * channel once and cancels the scope, after which open and allocation throw.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.mp_tools.globalLaunch

internal class SessionPortManager(
    private val session: ClientSession,
) {
    private data class PortState(
        val port: UShort,
        val incomingChannel: Channel<PortIncomingBlock>,
    )

    private val allocationConfig = ClientPorts.allocationConfig()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val lock = Mutex()

    /**
     * Sized to the allocation start, so every port below start is a valid index; ports at or above
     * start, including those past end, go to highPorts.
     */
    private val lowPorts = arrayOfNulls<PortState>(allocationConfig.start.toInt())
    private val highPorts = mutableMapOf<UShort, PortState>()
    /**
     * An entry is written whenever an ephemeral port closes and is only compared with the current
     * time, never removed.
     */
    private val cooldownUntilByEphemeralPort = mutableMapOf<UShort, Long>()
    private var nextEphemeralCandidate = ClientPorts.initialEphemeralCandidate(allocationConfig)
    private var closed = false

    private val routerJob = scope.launch {
        routeIncoming()
    }

    fun startWatcher(onClosed: suspend () -> Unit) {
        // Runs in the global scope, not in scope, which shutdown cancels, so onClosed is reached even
        // when the router has already shut the manager down; the watcher ends once the session is closed.
        globalLaunch {
            session.connectionState.first { state -> state == ConnectionState.CLOSED }
            shutdown()
            onClosed()
        }
    }

    suspend fun open(
        requested: UShort?,
        queueCapacity: Int,
    ): ClientPortConnection {
        val allocated = requested ?: allocateEphemeral()
        val state = PortState(
            port = allocated,
            incomingChannel = Channel(capacity = queueCapacity),
        )

        lock.withLock {
            ensureOpen()
            // Explicit requests may not use ports in start..end, which come only from
            // allocateEphemeral.
            if (requested != null && isEphemeralRange(allocated)) {
                throw IllegalArgumentException("ephemeral port range is reserved: $allocated")
            }
            // Allocation releases the lock before this block runs, so this duplicate check also
            // covers allocated ports.
            if (findState(allocated) != null) {
                throw IllegalStateException("port already opened: $allocated")
            }
            if (allocated.toInt() < allocationConfig.start.toInt()) {
                lowPorts[allocated.toInt()] = state
            } else {
                highPorts[allocated] = state
            }
        }
        return PortConnectionImpl(this, state)
    }

    private suspend fun allocateEphemeral(): UShort = lock.withLock {
        ensureOpen()
        val now = Clock.System.now().toEpochMilliseconds()
        val from = allocationConfig.start.toInt()
        val to = allocationConfig.end.toInt()
        var candidate = nextEphemeralCandidate

        // At most one pass over the range: with start 10, end 12 and candidate 12, it tries 12,
        // wraps to 10, then 11, and throws if none is free.
        repeat(to - from + 1) {
            val port = candidate.toUShort()
            val occupied = findState(port) != null
            // A port that has never been closed has no entry and counts as cooled down.
            val coolDownUntil = cooldownUntilByEphemeralPort[port] ?: Long.MIN_VALUE
            if (!occupied && now >= coolDownUntil) {
                // The next search starts after the returned port, so closed ports are not reused
                // at once even once their cooldown is over.
                nextEphemeralCandidate = if (candidate == to) from else candidate + 1
                return port
            }
            candidate = if (candidate == to) from else candidate + 1
        }
        throw IllegalStateException("no ephemeral ports available")
    }

    private suspend fun closePort(port: UShort) {
        var closedState: PortState? = null
        lock.withLock {
            closedState = if (port.toInt() < allocationConfig.start.toInt()) {
                val state = lowPorts[port.toInt()]
                lowPorts[port.toInt()] = null
                state
            } else {
                highPorts.remove(port)
            }
            // This returns from closePort itself, so closing an unknown or already closed port
            // does nothing and starts no cooldown.
            if (closedState == null) return

            if (isEphemeralRange(port)) {
                cooldownUntilByEphemeralPort[port] =
                    Clock.System.now().toEpochMilliseconds() + allocationConfig.cooldownMs
            }
        }
        // Closed outside the lock; receivers still get buffered blocks before their flow ends.
        closedState!!.incomingChannel.close()
    }

    private suspend fun routeIncoming() {
        try {
            session.incoming.collect { delivered ->
                val target = lock.withLock {
                    findState(delivered.block.port)
                }
                if (target == null) {
                    // Launched so the router does not wait on the commit; failures are ignored.
                    scope.launch {
                        runCatching { session.commit(delivered.blockId) }
                    }
                    return@collect
                }
                // The gate lets the receiver commit the delivered block at most once.
                val gate = CommitGate(session, delivered.blockId)
                // If the port closed after the lookup, the send fails and the block is dropped
                // here without being committed.
                runCatching {
                    target.incomingChannel.send(
                        PortIncomingBlock(
                            delivered = delivered,
                            commitAction = gate::commit,
                        ),
                    )
                }
            }
        } finally {
            // Runs whether collection completes, fails or is cancelled.
            shutdown()
        }
    }

    suspend fun shutdown() {
        var states: List<PortState> = emptyList()
        lock.withLock {
            // Later calls return at once, so channels are closed and jobs cancelled only once.
            if (closed) return
            closed = true
            states = buildList {
                lowPorts.forEachIndexed { index, state ->
                    if (state != null) add(state)
                    lowPorts[index] = null
                }
                addAll(highPorts.values)
                highPorts.clear()
            }
        }
        states.forEach { state ->
            state.incomingChannel.close()
        }
        routerJob.cancel()
        // Also cancels commit coroutines still pending from unrouted blocks.
        scope.coroutineContext[Job]?.cancel()
    }

    private fun ensureOpen() {
        if (closed) {
            throw IllegalStateException("port manager is closed")
        }
    }

    private fun isEphemeralRange(port: UShort): Boolean {
        return port.toInt() in allocationConfig.start.toInt()..allocationConfig.end.toInt()
    }

    private fun findState(port: UShort): PortState? {
        return if (port.toInt() < allocationConfig.start.toInt()) {
            lowPorts[port.toInt()]
        } else {
            highPorts[port]
        }
    }

    private class CommitGate(
        private val session: ClientSession,
        private val blockId: BlockId,
    ) {
        private val lock = Mutex()
        private var committed = false

        /**
         * Only the call that commits returns true; if session.commit throws, committed stays false
         * and a later call can try again.
         */
        suspend fun commit(): Boolean {
            lock.withLock {
                if (committed) return false
                session.commit(blockId)
                committed = true
                return true
            }
        }
    }

    private class PortConnectionImpl(
        private val manager: SessionPortManager,
        private val state: PortState,
    ) : ClientPortConnection {
        override val port: UShort = state.port
        /**
         * All collectors share one channel, so each block reaches only one of them.
         */
        override val incoming: Flow<PortIncomingBlock> = state.incomingChannel.receiveAsFlow()

        override suspend fun publish(block: ClientBlock): BlockId {
            // The block's source port is always replaced with this connection's port.
            return manager.session.publish(block.copy(fromPort = state.port))
        }

        override suspend fun close() {
            manager.closePort(state.port)
        }
    }
}
