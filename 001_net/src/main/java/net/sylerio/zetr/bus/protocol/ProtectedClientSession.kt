package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex

class ProtectedClientSession(
    private val delegate: ClientSession,
    private val keyResolver: E2eSharedKeyResolver,
    private val config: E2eProtectionConfig,
) : ClientSession {

    private val replayLock = Mutex()
    /**
     * Unit values make this an insertion-ordered set of replay keys.
     */
    private val inboundReplayKeys = LinkedHashMap<BinaryData, Unit>()
    private val rotationLock = Mutex()
    private val rotationStateByRemote = LinkedHashMap<PrincipalId, OutboundRotationState>()
    private val inboundPendingByRemote = LinkedHashMap<PrincipalId, InboundRotationPending>()
    private val inboundCompletedByRemote = LinkedHashMap<PrincipalId, CompletedInboundRotation>()
    private val rotationReplayKeys = LinkedHashMap<BinaryData, Unit>()
    /**
     * Null when the resolver lacks lifecycle support; init then rejects any config with rotation
     * enabled.
     */
    private val sessionResolver = keyResolver as? E2eSessionKeyLifecycleResolver
    private val rotationConfig = config.sessionRotation
    /**
     * clientId is read through the delegate, which is already assigned as a constructor property
     * when this initializer runs.
     */
    private val localPrincipalId = PrincipalId(clientId)

    init {
        require(config.inboundReplayCacheSize > 0) {
            "inboundReplayCacheSize must be > 0"
        }
        if (rotationConfig.enabled) {
            requireNotNull(sessionResolver) {
                "session rotation requires E2eSessionKeyLifecycleResolver"
            }
            requireNotNull(rotationConfig.signingKey) {
                "session rotation requires local signing key"
            }
            require(rotationConfig.maxKeyAgeSec > 0L) {
                "session rotation maxKeyAgeSec must be > 0"
            }
            // The hard limit may equal the soft age limit but never fall below it.
            require(rotationConfig.hardMaxKeyAgeSec >= rotationConfig.maxKeyAgeSec) {
                "session rotation hardMaxKeyAgeSec must be >= maxKeyAgeSec"
            }
            require(rotationConfig.oldKeyRetainSec > 0L) {
                "session rotation oldKeyRetainSec must be > 0"
            }
            require(rotationConfig.negotiationTimeoutSec > 0L) {
                "session rotation negotiationTimeoutSec must be > 0"
            }
            require(rotationConfig.retryIntervalSec > 0L) {
                "session rotation retryIntervalSec must be > 0"
            }
            require(rotationConfig.maxRetries > 0) {
                "session rotation maxRetries must be > 0"
            }
        }
    }

    override val clientId: BinaryData
        get() = delegate.clientId

    override val connectionState: StateFlow<ConnectionState> = delegate.connectionState

    // Relays the delegate's incoming blocks, unwrapping E2E-protected op blocks on the way.
    override val incoming: Flow<DeliveredClientBlock> = flow {
        delegate.incoming.collect { block ->
            val next = if (block.block.kind().hasFlag(BlockKind.Flag.OP)) {
                handleE2eInbound(block)
            } else {
                block
            }
            // A null result drops the block instead of emitting it.
            if (next != null) emit(next)
        }
    }

}
