/*
 * Wraps another ClientSession so that outbound blocks survive disconnects. Publish sends straight
 * to the delegate while connected; otherwise, or after a failure it counts as retriable, it keeps
 * the block in an in-memory pending map and in the queue store. A periodic loop and a collector of
 * connection-state changes both drain that map through flushPending, oldest first. Each failed
 * retry raises the block's retry count until it moves to quarantine. All maps and counters are
 * shared between caller coroutines and both workers under one Mutex, and ensureLoaded must merge
 * the persisted entries before either map is read.
 */
package net.sylerio.zetr.rpc

import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.BlockId
import net.sylerio.zetr.bus.protocol.ClientBlock
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState
import net.sylerio.zetr.bus.protocol.ConnectionUnavailableException
import net.sylerio.zetr.bus.protocol.DeliveredClientBlock

/**
 * Queue-backed E2E outbound reliability wrapper.
 *
 * Intended usage:
 * - Wrap any [ClientSession] implementation.
 * - Closing this session cancels its background workers.
 */
class ReliableE2eClientSession(
    private val delegate: ClientSession,
    private val queueStore: E2eOutboundQueueStore,
    private val config: E2eReliableQueueConfig,
) : ClientSession {
    private val lock = Mutex()
    /**
     * Insertion order decides flush order. Assigning an existing key keeps its position, so a
     * block re-stored after a failed retry stays at the head and is tried first next time.
     */
    private val pendingById = linkedMapOf<BlockId, E2eQueuedOutboundBlock>()
    /**
     * Blocks that reached the retry limit are held here and in the store, and are never flushed
     * again.
     */
    private val quarantinedById = linkedMapOf<BlockId, E2eQueuedOutboundBlock>()
    private var loaded = false
    /**
     * These counters and the last failure reason are only written, always under the lock.
     */
    private var flushSuccessCount: Long = 0L
    private var flushFailureCount: Long = 0L
    private var droppedCount: Long = 0L
    private var lastFailureReason: String? = null

    // Loop and connection-state wakeup workers are best-effort; failures are isolated.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var loopJob: Job? = null
    private var stateJob: Job? = null

    init {
        if (config.enabled) {
            // Flushes, then waits at least 100 ms, so a flushIntervalMs of 0 still gives 100 ms
            // between rounds. An exception thrown by flushPending ends only this job, because the
            // SupervisorJob keeps it from cancelling its sibling.
            loopJob = scope.launch {
                while (isActive) {
                    flushPending()
                    delay(config.flushIntervalMs.coerceAtLeast(100))
                }
            }

            stateJob = scope.launch {
                // collectLatest cancels a flush still running when the state changes again, and
                // ensureActive in flushPending turns that cancellation into a stop rather than a
                // recorded failure.
                connectionState.collectLatest { state ->
                    if (state == ConnectionState.CONNECTED) {
                        flushPending()
                    }
                }
            }
        }
    }

    override val clientId
        get() = delegate.clientId

    override val connectionState: StateFlow<ConnectionState>
        get() = delegate.connectionState

    override val incoming: Flow<DeliveredClientBlock>
        get() = delegate.incoming

    override suspend fun publish(block: ClientBlock): BlockId {
        if (!config.enabled) {
            return delegate.publish(block)
        }

        ensureLoaded()
        // While offline, the caller gets the block id back exactly as on a real publish, with no
        // sign that the block was only queued.
        if (connectionState.value != ConnectionState.CONNECTED) {
            enqueue(block)
            return block.blockId
        }

        return runCatching {
            delegate.publish(block)
        }.getOrElse { error ->
            val msg = error.message.orEmpty()
            // A failure counts as retriable when its type is ConnectionUnavailableException, when
            // the connection has dropped, or when its message contains one of these phrases,
            // matched case-insensitively.
            val retriable =
                error is ConnectionUnavailableException ||
                        connectionState.value != ConnectionState.CONNECTED ||
                        msg.contains("failed to publish", ignoreCase = true) ||
                        msg.contains("claim is expired", ignoreCase = true) ||
                        msg.contains("claim is released", ignoreCase = true)
            if (retriable) {
                enqueue(block)
                return block.blockId
            }
            // Any other failure reaches the caller, and the block is not queued.
            throw error
        }
    }

    override suspend fun commit(blockId: BlockId) {
        delegate.commit(blockId)
    }

    override suspend fun close() {
        // Each cancel is wrapped so that delegate.close() still runs.
        runCatching { loopJob?.cancel() }
        runCatching { stateJob?.cancel() }
        runCatching { scope.cancel() }
        delegate.close()
    }

    private suspend fun ensureLoaded() {
        // This unlocked check is a fast path, and the check under the lock stops two coroutines
        // from loading twice.
        if (loaded) return
        lock.withLock {
            if (loaded) return
            queueStore.listQueuedOutbound()
                .sortedBy { it.enqueuedAtMs }
                .forEach { pendingById[it.blockId] = it }
            queueStore.listQuarantinedOutbound()
                .sortedBy { it.enqueuedAtMs }
                .forEach { quarantinedById[it.blockId] = it }
            loaded = true
        }
    }

    private suspend fun enqueue(block: ClientBlock) {
        val queued = E2eQueuedOutboundBlock(
            block = block,
            enqueuedAtMs = Clock.System.now().toEpochMilliseconds(),
        )
        lock.withLock {
            // A block id that is already pending is ignored, so its original enqueue time and
            // retry count are kept.
            if (pendingById.containsKey(queued.blockId)) return
            pendingById[queued.blockId] = queued
            // Written under the lock, so a flush cannot publish and remove the block before it is stored.
            queueStore.putQueuedOutbound(queued)
        }
    }

    internal suspend fun flushPending() {
        if (!config.enabled) return
        if (connectionState.value != ConnectionState.CONNECTED) return
        val startupResult = runCatching {
            ensureLoaded()
            true
        }
        if (startupResult.exceptionOrNull() != null) {
            val startupError = startupResult.exceptionOrNull()!!
            // A load error is rethrown only when the link is still up and the error is not a
            // connectivity error; otherwise its message is recorded and the flush waits for a
            // later round.
            if (
                startupError !is ConnectionUnavailableException &&
                connectionState.value == ConnectionState.CONNECTED
            ) {
                throw startupError
            }
            lock.withLock {
                lastFailureReason = startupError.message
            }
            return
        }
        if (!startupResult.getOrDefault(false)) return
        // At most maxFlushBatch publishes per call, and at least one.
        repeat(config.maxFlushBatch.coerceAtLeast(1)) {
            // Returns from the whole function once nothing is pending.
            val next = lock.withLock { pendingById.values.firstOrNull() } ?: return
            val publishResult = runCatching { delegate.publish(next.block) }
            if (publishResult.isSuccess) {
                lock.withLock {
                    pendingById.remove(next.blockId)
                }
                queueStore.removeQueuedOutbound(next.blockId)
                lock.withLock {
                    flushSuccessCount += 1
                }
                return@repeat
            }

            val error = publishResult.exceptionOrNull()
            // A flush cancelled by close() is no publish failure.
            currentCoroutineContext().ensureActive()
            // Connectivity failures leave the block unchanged at the head, with no retry counted.
            if (
                error is ConnectionUnavailableException ||
                connectionState.value != ConnectionState.CONNECTED
            ) {
                return
            }

            val updated = next.copy(
                retryCount = next.retryCount + 1,
                lastFailureAtMs = Clock.System.now().toEpochMilliseconds(),
                lastFailureReason = error?.message,
            )

            // With maxRetryCount 3, the first and second failures re-store the block and the third
            // quarantines it. A setting of 0 is raised to 1, so the first failure quarantines.
            if (updated.retryCount >= config.maxRetryCount.coerceAtLeast(1)) {
                lock.withLock {
                    pendingById.remove(next.blockId)
                    quarantinedById[next.blockId] = updated
                    flushFailureCount += 1
                    droppedCount += 1
                    lastFailureReason = updated.lastFailureReason
                }
                queueStore.removeQueuedOutbound(next.blockId)
                queueStore.putQuarantinedOutbound(updated)
                // The next block in this batch is tried.
                return@repeat
            }

            lock.withLock {
                pendingById[next.blockId] = updated
                flushFailureCount += 1
                lastFailureReason = updated.lastFailureReason
            }
            queueStore.putQueuedOutbound(updated)
            // After a counted failure the flush stops, and the same block is retried on the next
            // round.
            return
        }
    }

}
