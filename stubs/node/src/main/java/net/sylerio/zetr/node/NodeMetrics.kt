// Stand-in for the node, which is not in this repository: transport counters for the admin snapshot.
package net.sylerio.zetr.node

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException

/** Counts what the C2n sessions of this node have seen since it started. */
internal class NodeMetrics {
    val handshakeSuccess = AtomicLong()
    val handshakeFailures = AtomicLong()
    val handshakeFailureReasons = ConcurrentHashMap<String, AtomicLong>()
    val frameDecryptFailures = AtomicLong()
    val malformedFrames = AtomicLong()

    /** A handshake that ended: true, false (the peer went away) or an error. */
    fun onHandshake(result: Result<Boolean>) {
        val error = result.exceptionOrNull()
        if (error is CancellationException) return
        if (error == null && result.getOrThrow()) {
            handshakeSuccess.incrementAndGet()
            return
        }
        handshakeFailures.incrementAndGet()
        val reason = error?.let { it::class.simpleName ?: "error" } ?: "peer-closed"
        handshakeFailureReasons.getOrPut(reason) { AtomicLong() }.incrementAndGet()
    }
}
