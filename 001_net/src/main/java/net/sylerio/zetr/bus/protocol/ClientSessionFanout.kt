/*
 * Splits one ClientSession's incoming blocks among several child sessions, each opened with a
 * predicate. A background router collects the delegate's incoming flow. Under a mutex it hands
 * each block to the first registered child whose predicate accepts it, and it commits unclaimed
 * blocks on the delegate when commitUnmatched is set. Children share the delegate for publish,
 * commit, clientId and connection state; only their incoming flow is their own. When the delegate
 * flow ends or fails, or the fanout is closed, shutdown closes every child channel and cancels the
 * scope.
 */
package net.sylerio.zetr.bus.protocol

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.sylerio.zetr.trace.ZetrTrace

class ClientSessionFanout(
    private val delegate: ClientSession,
    private val commitUnmatched: Boolean = true,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Mutex()
    private val nextId = AtomicLong(1)
    /**
     * Insertion order decides ties: if two predicates accept a block, the child opened earlier
     * gets it.
     */
    private val children = LinkedHashMap<Long, ChildState>()
    private var closed = false

    private data class ChildState(
        val id: Long,
        val predicate: (DeliveredClientBlock) -> Boolean,
        val incomingChannel: Channel<DeliveredClientBlock>,
    )

    /**
     * Routing starts at construction, so a block arriving before any open() finds no child and
     * goes down the unmatched path.
     */
    private val routerJob: Job = scope.launch {
        routeIncoming()
    }

    suspend fun open(predicate: (DeliveredClientBlock) -> Boolean): ClientSession {
        val state = ChildState(
            id = nextId.getAndIncrement(),
            predicate = predicate,
            incomingChannel = Channel(Channel.UNLIMITED),
        )
        register(state)
        return FanoutChildSession(this, state)
    }

    suspend fun close() {
        // A failing delegate close is ignored so that shutdown still runs.
        runCatching { delegate.close() }
        shutdown()
    }

    private suspend fun register(state: ChildState) {
        lock.withLock {
            // After shutdown the child's flow ends at once instead of waiting for blocks that never come.
            if (closed) state.incomingChannel.close() else children[state.id] = state
        }
    }

    private suspend fun unregister(id: Long) {
        val removed = lock.withLock { children.remove(id) }
        // Closing the channel ends the child's incoming flow; this is done outside the lock.
        removed?.incomingChannel?.close()
    }

    private suspend fun routeIncoming() {
        try {
            delegate.incoming.collect { delivered ->
                val port = delivered.block.port
                // ports 411 and 410 carry messenger traffic and are traced
                val isMessengerPort = port == 411.toUShort() || port == 410.toUShort()
                val target = lock.withLock {
                    // Predicates run while the lock is held, and Mutex is not reentrant, so a
                    // predicate must not call open or close on this fanout.
                    children.values.firstOrNull { child -> child.predicate(delivered) }
                }
                if (target != null) {
                    if (isMessengerPort) {
                        ZetrTrace.log(
                            "fanout",
                            "messenger-routed block=${delivered.blockId.toHex().take(8)} port=$port child=${target.id}"
                        )
                    }
                    // Send throws if the child was closed after the lookup; the error is swallowed
                    // so the router keeps collecting.
                    runCatching { target.incomingChannel.send(delivered) }
                } else {
                    if (isMessengerPort) {
                        ZetrTrace.log(
                            "fanout",
                            "messenger-unmatched block=${delivered.blockId.toHex().take(8)} port=$port fromPort=${delivered.block.fromPort}"
                        )
                    }
                    if (commitUnmatched) {
                        runCatching { delegate.commit(delivered.blockId) }
                            .onFailure { err ->
                                ZetrTrace.log(
                                    "fanout",
                                    "commit-unmatched-failed block=${delivered.blockId.toHex().take(8)} port=$port fromPort=${delivered.block.fromPort} error=${err.message}"
                                )
                            }
                    }
                }
            }
        } finally {
            // Runs on normal end, error or cancellation, so children never wait on a dead router.
            shutdown()
        }
    }

    /**
     * May run twice (close, then the router's finally); closing closed channels and cancelling a
     * cancelled scope are no-ops.
     */
    private suspend fun shutdown() {
        val snapshot = lock.withLock {
            closed = true
            val all = children.values.toList()
            children.clear()
            all
        }
        snapshot.forEach { it.incomingChannel.close() }
        routerJob.cancel()
        scope.cancel()
    }

    private class FanoutChildSession(
        private val parent: ClientSessionFanout,
        private val state: ChildState,
    ) : ClientSession {
        override val clientId
            get() = parent.delegate.clientId

        override val connectionState: StateFlow<ConnectionState> =
            parent.delegate.connectionState

        override val incoming: Flow<DeliveredClientBlock> =
            state.incomingChannel.receiveAsFlow()

        override suspend fun publish(block: ClientBlock): BlockId =
            parent.delegate.publish(block)

        override suspend fun commit(blockId: BlockId) {
            parent.delegate.commit(blockId)
        }

        /**
         * Only detaches this child; the shared delegate stays open.
         */
        override suspend fun close() {
            parent.unregister(state.id)
        }
    }
}
