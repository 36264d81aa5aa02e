package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import net.sylerio.zetr.trace.ZetrTrace
import java.util.LinkedHashMap

/**
 * [ClientSession] wrapper that seals blocks end-to-end and negotiates session key rotation.
 */
class ProtectedClientSession private constructor(
    private val delegate: ClientSession,
    internal val config: E2eProtectionConfig,
) : ClientSession {

    private val rotationLock = Mutex()
    private val rotationStateByRemote = LinkedHashMap<PrincipalId, OutboundRotationState>()
    private val inboundPendingByRemote = LinkedHashMap<PrincipalId, InboundRotationPending>()
    private val inboundCompletedByRemote = LinkedHashMap<PrincipalId, CompletedInboundRotation>()
    private val rotationReplayKeys = LinkedHashMap<BinaryData, Unit>()

    /** Local rotation policy values used by scheduler and responder handling. */
    internal val rotationConfig: E2eSessionRotationConfig = config.sessionRotation

    /** Local principal id for control-block sender metadata. */
    internal val localPrincipalId: BinaryData =
        runCatching { delegate.principalId }.getOrElse { BinaryData.empty }

    /** Remove timed-out pending and completed inbound rotations and exhausted outbound rotations. */
    private suspend fun cleanupStaleRotationState(nowSec: Long) {
        rotationLock.withLock {
            // The timeout check is inclusive. With a timeout of 30, a pending rotation created at
            // 100 is removed at 130.
            inboundPendingByRemote.entries.removeAll { (_, pending) ->
                nowSec - pending.createdAtSec >= rotationConfig.negotiationTimeoutSec
            }
            inboundCompletedByRemote.entries.removeAll { (_, state) ->
                nowSec - state.completedAtSec >= rotationConfig.negotiationTimeoutSec
            }

            // Outbound state is dropped only when it has timed out and used up its retries; a
            // timed-out state with retries left is kept.
            rotationStateByRemote.entries.removeAll { (_, state) ->
                nowSec - state.startedAtSec >= rotationConfig.negotiationTimeoutSec
                    && state.retries >= rotationConfig.maxRetries
            }
        }
    }

    /** Publish a rotation control block sealed with the given session key; publish failures are ignored. */
    private suspend fun publishRotationControl(
        remote: BinaryData,
        using: E2eSessionSharedKey,
        control: E2eRotationControl,
    ) {
        val bytes = control.encodeRotationControl()
        yield()
        val block = ClientBlock(
            to = listOf(PrincipalId(remote)),
            sender = PrincipalId(localPrincipalId),
            channel = (-3).toShort(),
            scope = (-2).toShort(),
            payload = bytes,
        )
        val wrapped = E2eEnvelopeCodec.seal(
            plain = bytes,
            block = block,
            sender = localPrincipalId,
            recipient = remote,
            sharedKey = using.sharedKey,
        )
        yield()
        // The published block carries the sealed bytes in place of the plain control encoding.
        val sealed = block.copy(payload = wrapped)
        runCatching { delegate.publish(sealed) }
    }

    /** Record a rotation replay key; returns true if it was already seen. Oldest keys are evicted past the cache size. */
    private suspend fun markRotationReplaySeen(replayKey: BinaryData): Boolean {
        return rotationLock.withLock {
            // A repeated key is not re-inserted, so it keeps its original age and is evicted on
            // schedule.
            if (rotationReplayKeys.containsKey(replayKey)) return@withLock true
            rotationReplayKeys[replayKey] = Unit
            // LinkedHashMap keeps insertion order, so the first key is the oldest. With a cache
            // size of 2, adding C after A and B evicts A.
            while (rotationReplayKeys.size > config.inboundReplayCacheSize) {
                // This runs while holding rotationLock, so coroutines that get to run here cannot
                // touch the rotation maps.
                yield()
                val first = rotationReplayKeys.keys.firstOrNull() ?: break
                rotationReplayKeys.remove(first)
            }
            false
        }
    }

    private fun trace(message: String) {
        ZetrTrace.log("e2e-protected", "me=${localPrincipalId.toHex().take(8)} $message")
    }

}
