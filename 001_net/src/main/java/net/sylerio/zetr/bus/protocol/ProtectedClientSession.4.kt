package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.yield

@OptIn(ZetrInternalApi::class)
class ProtectedClientSession internal constructor(
    delegate: ClientSession,
    overlay: OverlaySubject?,
    private val config: E2eProtectionConfig,
): ClientSession {
    override val subject = overlay ?: delegate.subject

    private val keyResolver = (config.keyResolver ?: NoOpE2eSharedKeyResolver).retain()

    private val replayLock = Mutex()

    // Insertion-ordered, so the first key is always the oldest one seen.
    private val inboundReplayKeys = LinkedHashMap<BinaryData, Unit>()

    private val sessionResolver = keyResolver as? E2eSessionKeyLifecycleResolver

    private suspend fun resolveInboundKeys(remote: BinaryData): List<E2eSessionSharedKey> {
        val sessionResolver = sessionResolver
        return if (sessionResolver == null) {
            // Without a lifecycle resolver, yields at most one key, or an empty list when
            // unresolved.
            keyResolver.resolveSharedKey(remote)?.let { key ->
                listOf(E2eSessionSharedKey(deriveSessionKeyId(key), key, 0L))
            } ?: emptyList()
        } else {
            sessionResolver.getInboundSessionKeys(remote)
        }
    }

    internal suspend fun markInboundReplaySeen(envelope: E2eEnvelope): Boolean {
        // Hashing sender, recipient, nonce and MAC under a fixed prefix means a byte-identical
        // resend maps to the same key.
        val replayKey = WireCodec.hash(
            BinaryData.fromUtf8("zetr:e2e:replay:v1") +
                envelope.sender +
                envelope.recipient +
                envelope.nonce +
                envelope.mac,
        )
        replayLock.lock()
        try {
            // Returns true for a repeat and false the first time an envelope is seen.
            if (replayKey in inboundReplayKeys) return true
            inboundReplayKeys[replayKey] = Unit
            // Evicts oldest keys until within inboundReplayCacheSize; with size 0 the new key is
            // dropped at once, so repeats go undetected.
            while (inboundReplayKeys.size > config.inboundReplayCacheSize) {
                yield()
                val oldest = inboundReplayKeys.keys.firstOrNull() ?: break
                inboundReplayKeys.remove(oldest)
            }
            return false
        } finally {
            replayLock.unlock()
        }
    }

    private suspend fun releaseClaimIfNeeded(ownerRecipient: BinaryData, route: E2eOutboundRoute) {
        val claimId = route.keyMaterial.recipientPrekeyClaimId ?: return
        val routingResolver = keyResolver as? E2eRoutingResolver ?: return
        try {
            routingResolver.releaseRouteClaim(ownerRecipient, claimId)
        } catch (_: Throwable) {
            // Best-effort cleanup; failures are ignored.
        }
    }
}
