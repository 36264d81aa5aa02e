/*
 * Wraps another client session so that point-to-point blocks are sealed per recipient on the way
 * out and E2E op blocks are opened on the way in, while also negotiating fresh session keys with
 * each remote. Outbound blocks go through publish, which first checks whether a key rotation is
 * due, then either spreads the block over resolved routes or seals it once with directly resolved
 * key material. Incoming blocks flow through the incoming relay into IncomingCollector, which
 * calls back into resolveInboundKeys, markInboundReplaySeen and handleRotationControlInbound.
 * Rotation is a signed four-message exchange whose progress is kept per remote in mutex-guarded
 * maps and is advanced both by later publish calls and by inbound control messages.
 */
package net.sylerio.zetr.bus.protocol

import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.zetr.trace.ZetrTrace
import java.util.LinkedHashMap

/**
 * [ClientSession] wrapper that seals blocks end-to-end and negotiates session key rotation.
 * Runs the four-step key rotation (init, ack, commit, confirm) with each remote principal.
 * Per-remote state lives in three maps, and every map access is made inside rotationLock.
 */
class ProtectedClientSession(
    private val delegate: ClientSession,
    internal val keyResolver: E2eSharedKeyResolver,
    internal val config: E2eProtectionConfig,
) : ClientSession {

    /**
     * Guards only inboundReplayKeys; the rotation maps and rotationReplayKeys use rotationLock
     * instead, so the two caches never contend with each other.
     */
    private val replayLock = Mutex()
    // Insertion-ordered, so the first key is always the oldest one seen.
    private val inboundReplayKeys = LinkedHashMap<BinaryData, Unit>()
    /**
     * Held only for short map reads and writes; signing, key derivation and publishing all happen
     * outside it.
     */
    private val rotationLock = Mutex()
    /**
     * Initiator-side state per remote for a rotation this session started, from sending init until
     * the confirm arrives.
     */
    private val rotationStateByRemote = LinkedHashMap<PrincipalId, OutboundRotationState>()
    /**
     * Responder-side candidate key per remote, stored when an init is accepted and consumed when
     * the matching commit arrives.
     */
    private val inboundPendingByRemote = LinkedHashMap<PrincipalId, InboundRotationPending>()
    /**
     * Responder-side record of the last installed rotation per remote, kept so that a repeated
     * commit gets its confirm resent without installing the key twice.
     */
    private val inboundCompletedByRemote = LinkedHashMap<PrincipalId, CompletedInboundRotation>()
    /**
     * Replay keys of rotation control messages, bounded by the same inboundReplayCacheSize as the
     * envelope cache but stored separately.
     */
    private val rotationReplayKeys = LinkedHashMap<BinaryData, Unit>()
    /**
     * Null when the key resolver lacks session lifecycle support; init rejects that combination
     * when rotation is enabled, and the rotation paths return early on null.
     */
    internal val sessionResolver = keyResolver as? E2eSessionKeyLifecycleResolver
    /** Local rotation policy values used by scheduler and responder handling. */
    internal val rotationConfig = config.sessionRotation
    /**
     * Local principal id for control-block sender metadata.
     * clientId is read through the delegate, which is already assigned as a constructor property
     * when this initializer runs.
     */
    private val localPrincipalId = PrincipalId(clientId)

    /**
     * Fails construction with IllegalArgumentException so that a bad config is caught before any
     * block is sent or received.
     */
    init {
        require(config.inboundReplayCacheSize > 0) {
            "inboundReplayCacheSize must be > 0"
        }
        // The rotation limits are checked only when rotation is enabled, so a disabled config may
        // carry zero or negative values.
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
            // Equal values are allowed, in which case both sides may initiate as soon as the key
            // reaches maxKeyAgeSec.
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

    /**
     * Read through on every access instead of being cached, so it always matches the delegate.
     */
    override val clientId: BinaryData
        get() = delegate.clientId

    /**
     * Connection status is passed through unchanged; protection adds no states of its own.
     */
    override val connectionState: StateFlow<ConnectionState> = delegate.connectionState

    // Relays the delegate's incoming blocks, unwrapping E2E-protected op blocks on the way.
    override val incoming: Flow<DeliveredClientBlock> = flow {
        // Each collector of incoming starts its own collection of the delegate's stream, because
        // the flow builder is cold.
        delegate.incoming.collect { block ->
            val next = if (block.block.kind().hasFlag(BlockKind.Flag.OP)) {
                // Only blocks carrying the OP flag are treated as protected; all other blocks are
                // relayed untouched.
                handleE2eInbound(block)
            } else {
                block
            }
            // A null result means the protected block was consumed or rejected, so it is dropped
            // silently without ending the flow.
            if (next != null) emit(next)
        }
    }

    /** Opens one inbound block through [IncomingCollector]; null when the collector drops it. */
    private suspend fun handleE2eInbound(block: DeliveredClientBlock): DeliveredClientBlock? {
        // Stays null unless the collector emits; when it emits more than once, only the last block
        // is kept.
        var result: DeliveredClientBlock? = null
        IncomingCollector(this, FlowCollector { result = it }).emit(block)
        return result
    }

    // The outbound publish path: choosing routes or key material for a recipient, retrying
    // delivery, and sealing a single block.
    override suspend fun publish(block: ClientBlock): BlockId {
        // Blocks with zero or several recipients are rejected with IllegalArgumentException before
        // any key lookup or rotation work.
        require(block.recipients.size == 1) {
            "ProtectedClientSession currently supports point-to-point blocks only"
        }
        // The sender is the delegate's client id, so the envelope binds the real transport
        // identity.
        val sender = PrincipalId(clientId)
        val recipient = block.recipients.first()
        // Runs before the block is sealed, so a due init or commit may be published ahead of this
        // block, and the block is then still sealed with the key the resolver returns.
        maybeInitiateRotation(recipient)

        // Route-based delivery is used only when the resolver supports routes; otherwise the code
        // goes straight to single key resolution.
        val routingResolver = keyResolver as? E2eRoutingResolver
        if (routingResolver != null) {
            // The route cap depends on the mode: at most 8 candidates for fallback, up to 64 when
            // fanning out to all.
            val maxRoutes = when (config.deliveryMode) {
                E2eDeliveryMode.PREFERRED_WITH_FALLBACK -> 8
                E2eDeliveryMode.FANOUT_ALL -> 64
            }
            // A failed first attempt re-resolves the routes and tries once more;
            // a failure on the second attempt is rethrown.
            repeat(2) { attempt ->
                val routes = routingResolver.resolveRoutesForOwner(recipient.value, maxRoutes)
                // Suspension point between the resolver call and publishing, giving cancellation
                // and other coroutines a chance to run.
                yield()
                // When both attempts resolve no routes, the loop ends without throwing and the
                // code falls through to direct key resolution below.
                if (routes.isNotEmpty()) {
                    // The returns inside this lambda leave publish itself, because runCatching is
                    // inline; only a thrown failure reaches getOrElse.
                    runCatching {
                        when (config.deliveryMode) {
                            E2eDeliveryMode.PREFERRED_WITH_FALLBACK -> {
                                return publishFallback(block, sender, recipient.value, routes)
                            }
                            E2eDeliveryMode.FANOUT_ALL -> {
                                return publishFanout(block, sender, recipient.value, routes)
                            }
                        }
                    }.getOrElse { err ->
                        if (attempt == 1) throw err
                    }
                }
            }
        }

        // Reached when there is no routing resolver or both attempts found no routes; advanced
        // resolvers supply full outbound material, plain ones only a shared key.
        val keyMaterial = if (keyResolver is E2eAdvancedKeyResolver) {
            keyResolver.resolveForOutbound(recipient.value)
        } else {
            keyResolver.resolveSharedKey(recipient.value)?.let { E2eOutboundKeyMaterial(it) }
        }
        // Missing key material becomes an IllegalArgumentException naming the recipient; nothing
        // is published in that case.
        requireNotNull(keyMaterial) { "missing E2E key material for recipient $recipient" }
        return publishSingle(
            block = block,
            sender = sender,
            recipientPrincipal = recipient,
            material = keyMaterial,
        )
    }

    /**
     * Commit is delegated unchanged; the block id is the delegate's id for the sealed block.
     */
    override suspend fun commit(blockId: BlockId) {
        delegate.commit(blockId)
    }

    /**
     * Closing the delegate leaves the rotation maps and replay caches of this wrapper as they are.
     */
    override suspend fun close() {
        delegate.close()
    }

    /**
     * Shared by the direct path and both route modes; recipientPrincipal may be a route's
     * principal rather than the block's original recipient.
     */
    private suspend fun publishSingle(
        block: ClientBlock,
        sender: PrincipalId,
        recipientPrincipal: PrincipalId,
        material: E2eOutboundKeyMaterial,
    ): BlockId {
        // Material may carry a recipient prekey id or a wrapped shared key but not both; having
        // both fails with IllegalArgumentException.
        require(material.recipientPrekeyId == null || material.wrappedSharedKey == null) {
            "wrappedSharedKey prekey exchange is forbidden; use DH-derived key material only"
        }
        // Claim expiry is compared in epoch milliseconds, and expAt equal to now already counts as
        // expired; for example expAt 5000 with now 5000 throws.
        material.recipientPrekeyClaimExpiresAtMs?.let { expAt ->
            val nowMs = Clock.System.now().toEpochMilliseconds()
            if (expAt <= nowMs) {
                throw IllegalStateException("recipient prekey claim is expired")
            }
        }
        // The original block is passed next to the plain payload, so the envelope codec can bind
        // block metadata into the seal.
        val payload = E2eEnvelopeCodec.seal(
            plainPayload = block.payload,
            block = block,
            sender = sender,
            recipient = recipientPrincipal,
            sharedKey = material.sharedKey,
            senderEphemeralPublic = material.senderEphemeralPublic,
            recipientPrekeyId = material.recipientPrekeyId,
            recipientPrekeyClaimId = material.recipientPrekeyClaimId,
            wrappedSharedKey = material.wrappedSharedKey
        )
        // The outgoing copy is readdressed to the sealing recipient, so a route delivery reaches
        // the route principal and not the block's first recipient.
        val protected = block.copy(
            recipients = listOf(recipientPrincipal),
            payload = payload
        )
        // The returned id is whatever the delegate assigns to the sealed copy.
        return delegate.publish(protected)
    }

    // Private suspending helpers that publish a block over a list of E2E outbound routes: one sends
    // to every route and keeps the first success, the other tries routes in turn until one succeeds.
    private suspend fun publishFanout(
        block: ClientBlock,
        sender: PrincipalId,
        ownerRecipient: BinaryData,
        routes: List<E2eOutboundRoute>,
    ): BlockId {
        // Holds the first successful id only; later successes still publish but do not change the
        // return value.
        var result: BlockId? = null
        var lastFailure: Throwable? = null
        // Every route is tried even after a success, so one call can deliver several sealed
        // copies.
        for (route in routes) {
            yield()
            val publishResult = runCatching {
                // Any failure from sealing or the delegate, including an expired claim, is caught
                // here and counted as a route failure.
                publishSingle(block, sender, route.recipientPrincipalId, route.keyMaterial)
            }
            if (publishResult.isSuccess) {
                if (result == null) {
                    result = publishResult.getOrNull()
                }
            } else {
                // Only failed routes release their prekey claim; routes that published keep
                // theirs.
                releaseClaimIfNeeded(ownerRecipient, route)
                lastFailure = publishResult.exceptionOrNull()
            }
        }
        // When every route fails, the last failure becomes the cause; with an empty route list the
        // cause is null.
        return result ?: throw IllegalStateException("failed to publish to all E2E routes", lastFailure)
    }

    private suspend fun publishFallback(
        block: ClientBlock,
        sender: PrincipalId,
        ownerRecipient: BinaryData,
        routes: List<E2eOutboundRoute>,
    ): BlockId {
        // Result and successIndex together record the first route that published.
        var result: Result<BlockId>? = null
        var lastFailure: Throwable? = null
        // forEachIndexed has no break, so this index doubles as the stop flag for the remaining
        // iterations.
        var successIndex = -1
        routes.forEachIndexed { index, route ->
            if (successIndex != -1) return@forEachIndexed
            yield()
            val publishResult = runCatching {
                publishSingle(block, sender, route.recipientPrincipalId, route.keyMaterial)
            }
            // Example with three routes: route 0 fails and is released here, route 1 succeeds and
            // sets successIndex to 1, and route 2 is released after the loop.
            if (publishResult.isSuccess) {
                result = publishResult
                successIndex = index
                return@forEachIndexed
            }
            // A failed route releases its claim before the next route is tried.
            releaseClaimIfNeeded(ownerRecipient, route)
            lastFailure = publishResult.exceptionOrNull()
        }
        // When no route succeeds, every claim was already released in the loop, and the last
        // failure is attached as the cause.
        val successResult = result ?: throw IllegalStateException(
            "failed to publish with E2E fallback routes",
            lastFailure,
        )
        // Routes after the successful one were never used, so their claims are released.
        routes.drop(successIndex + 1).forEach { route ->
            yield()
            // Release errors are swallowed inside releaseClaimIfNeeded, so this cleanup never
            // hides the successful result.
            releaseClaimIfNeeded(ownerRecipient, route)
        }
        // Cannot be null here, since result is only set from a successful Result.
        return requireNotNull(successResult.getOrNull())
    }

    /**
     * Returns the keys that may open inbound envelopes from a remote; with lifecycle support this
     * can include a retained previous key during rotation.
     */
    internal suspend fun resolveInboundKeys(remote: BinaryData): List<E2eSessionSharedKey> {
        // Local copy so the null check below smart-casts the property.
        val sessionResolver = sessionResolver
        return if (sessionResolver == null) {
            // Without lifecycle support there is at most one key, with an id derived from its
            // bytes and a generation time of 0; no key gives an empty list.
            keyResolver.resolveSharedKey(remote)?.let { key ->
                listOf(E2eSessionSharedKey(deriveSessionKeyId(key), key, 0L))
            } ?: emptyList()
        } else {
            sessionResolver.getInboundSessionKeys(remote)
        }
    }

    internal suspend fun markInboundReplaySeen(envelope: E2eEnvelope): Boolean {
        // The key hashes a fixed domain prefix with sender, recipient, nonce and MAC, so the same
        // envelope seen twice yields the same key.
        val replayKey = WireCodec.hash(
            BinaryData.fromUtf8("zetr:e2e:replay:v1") +
                envelope.sender.value +
                envelope.recipient.value +
                envelope.nonce +
                envelope.mac,
        )
        // Explicit lock and unlock instead of withLock; the finally block releases the mutex even
        // when yield throws on cancellation.
        replayLock.lock()
        try {
            // A repeated key returns true without being reinserted, so its age in the cache does
            // not change.
            if (replayKey in inboundReplayKeys) return true
            inboundReplayKeys[replayKey] = Unit
            // Example with cache size 2: a third key makes the size 3, the oldest key is removed,
            // and two remain; since each call adds one key, the loop normally runs once.
            while (inboundReplayKeys.size > config.inboundReplayCacheSize) {
                yield()
                // The break only guards an empty map, which cannot occur while the size exceeds a
                // positive limit.
                val oldest = inboundReplayKeys.keys.firstOrNull() ?: break
                inboundReplayKeys.remove(oldest)
            }
            return false
        } finally {
            replayLock.unlock()
        }
    }

    /**
     * Does nothing when the route has no claim id or the resolver cannot release claims.
     */
    private suspend fun releaseClaimIfNeeded(ownerRecipient: BinaryData, route: E2eOutboundRoute) {
        val claimId = route.keyMaterial.recipientPrekeyClaimId ?: return
        val routingResolver = keyResolver as? E2eRoutingResolver ?: return
        try {
            routingResolver.releaseRouteClaim(ownerRecipient, claimId)
        } catch (_: Throwable) {
            // Best-effort cleanup; failures are ignored.
        }
    }

    // Starts or retries a key rotation with the remote once the active session key is old enough.
    // Before the hard age limit only the side with the lower principal id initiates.
    private suspend fun maybeInitiateRotation(remote: PrincipalId) {
        // Returns without doing anything unless rotation is enabled, a lifecycle resolver exists
        // and a key is already active for this remote.
        if (!rotationConfig.enabled) return
        val resolver = sessionResolver ?: return
        val active = resolver.getActiveSessionKey(remote.value) ?: return
        val now = nowSec()
        // Stale entries are pruned before the lookup below, so the code works from current state
        // only.
        cleanupStaleRotationState(now)
        // Example: a key generated at 1000 and now at 4600 gives an age of 3600; with maxKeyAgeSec
        // 3600 the check below does not return and rotation proceeds.
        val age = now - active.generatedAtSec

        if (age < rotationConfig.maxKeyAgeSec) return
        // Lets only one side start under normal ageing; the higher side waits until
        // hardMaxKeyAgeSec, so a silent lower side cannot keep a key alive forever.
        val localIsLower = localPrincipalId < remote
        if (!localIsLower && age < rotationConfig.hardMaxKeyAgeSec) return

        // Init makes this non-null whenever rotation is enabled; the elvis only gives a non-null
        // local value.
        val signingKey = rotationConfig.signingKey ?: return

        // The decision and the map update happen under the lock, while signing and publishing
        // happen after it is released.
        val action: RotationSendAction = rotationLock.withLock {
            val existing = rotationStateByRemote[remote]
            // No state, or state for a different old key because the active key has changed since,
            // starts a new round with a fresh ephemeral key and nonce.
            return@withLock if (existing == null || existing.oldKeyId != active.keyId) {
                val eph = DecryptingSecretKey.generateKeys().secretKey
                val nonce = BinaryData.random(16)
                val state = OutboundRotationState(
                    oldKeyId = active.keyId,
                    initNonce = nonce,
                    initSecret = eph,
                    initPublic = BinaryData.of(eph.publicKey.keyBytes),
                    startedAtSec = now,
                    lastSentAtSec = now,
                    retries = 0,
                    phase = RotationPhase.WAITING_FOR_ACK,
                )
                rotationStateByRemote[remote] = state
                RotationSendAction.SendInit(state)
            } else {
                // Either limit ends the round: here retries at maxRetries or a negotiation past
                // its timeout replaces the state with a new round, while cleanup removes state
                // only when both hold.
                if (existing.retries >= rotationConfig.maxRetries ||
                    now - existing.startedAtSec >= rotationConfig.negotiationTimeoutSec
                ) {
                    rotationStateByRemote.remove(remote)
                    // Start a fresh round only when prior state expired.
                    val eph = DecryptingSecretKey.generateKeys().secretKey
                    val nonce = BinaryData.random(16)
                    val state = OutboundRotationState(
                        oldKeyId = active.keyId,
                        initNonce = nonce,
                        initSecret = eph,
                        initPublic = BinaryData.of(eph.publicKey.keyBytes),
                        startedAtSec = now,
                        lastSentAtSec = now,
                        retries = 0,
                        phase = RotationPhase.WAITING_FOR_ACK,
                    )
                    rotationStateByRemote[remote] = state
                    RotationSendAction.SendInit(state)
                } else {
                    // Example with retryIntervalSec 10 and lastSentAtSec 100: at now 109 nothing
                    // is sent, at 110 the message is resent and retries goes up by one.
                    val retryDue = now - existing.lastSentAtSec >= rotationConfig.retryIntervalSec
                    if (!retryDue) {
                        RotationSendAction.None
                    } else {
                        val updated = existing.copy(
                            lastSentAtSec = now,
                            retries = existing.retries + 1,
                        )
                        rotationStateByRemote[remote] = updated
                        // The stored phase decides which message is resent: init while waiting for
                        // the ack, commit while waiting for the confirm.
                        when (updated.phase) {
                            RotationPhase.WAITING_FOR_ACK -> RotationSendAction.SendInit(updated)
                            RotationPhase.WAITING_FOR_CONFIRM -> RotationSendAction.SendCommit(updated)
                        }
                    }
                }
            }
        }

        // None also covers a retry that is not yet due; no message is built then.
        when (action) {
            RotationSendAction.None -> return

            is RotationSendAction.SendInit -> {
                // The unsigned form is signed first and its fields are copied into the signed
                // message, so the signature covers exactly these values.
                val unsigned = E2eRotateInitUnsigned(
                    from = localPrincipalId,
                    to = remote,
                    oldKeyId = action.state.oldKeyId,
                    initEphemeralPublic = action.state.initPublic,
                    nonce = action.state.initNonce,
                    timestampSec = now,
                )
                val signed = E2eRotateInit(
                    from = unsigned.from,
                    to = unsigned.to,
                    oldKeyId = unsigned.oldKeyId,
                    initEphemeralPublic = unsigned.initEphemeralPublic,
                    nonce = unsigned.nonce,
                    timestampSec = unsigned.timestampSec,
                    signature = signRotation(signingKey, rotateInitPayload(unsigned)),
                )
                val control = E2eRotationControl(init = signed)
                // Init and resent commits are sealed with the currently active key, the same key
                // whose id goes into oldKeyId.
                publishRotationControl(remote, active, control)
            }

            is RotationSendAction.SendCommit -> {
                // A commit resend without the ack data recorded at the ack step sends nothing.
                val ackPublic = action.state.ackPublic ?: return
                val candidateKeyId = action.state.candidateKeyId ?: return
                val unsigned = E2eRotateCommitUnsigned(
                    from = localPrincipalId,
                    to = remote,
                    oldKeyId = action.state.oldKeyId,
                    initEphemeralPublic = action.state.initPublic,
                    ackEphemeralPublic = ackPublic,
                    nonce = action.state.initNonce,
                    candidateKeyId = candidateKeyId,
                    timestampSec = now,
                )
                val signed = E2eRotateCommit(
                    from = unsigned.from,
                    to = unsigned.to,
                    oldKeyId = unsigned.oldKeyId,
                    initEphemeralPublic = unsigned.initEphemeralPublic,
                    ackEphemeralPublic = unsigned.ackEphemeralPublic,
                    nonce = unsigned.nonce,
                    candidateKeyId = unsigned.candidateKeyId,
                    timestampSec = unsigned.timestampSec,
                    signature = signRotation(signingKey, rotateCommitPayload(unsigned)),
                )
                val control = E2eRotationControl(commit = signed)
                publishRotationControl(remote, active, control)
            }
        }
    }

    /**
     * Returns true whenever the plaintext decodes as rotation control, including messages dropped
     * by the checks; returns false only when rotation is off, lifecycle support is missing or
     * decoding fails.
     */
    internal suspend fun handleRotationControlInbound(
        sender: PrincipalId,
        plain: BinaryData,
        envelope: E2eEnvelope,
        matched: E2eSessionSharedKey,
    ): Boolean {
        if (!rotationConfig.enabled) return false
        val lifecycle = sessionResolver ?: return false
        yield()
        val control = decodeRotationControl(plain) ?: return false
        yield()
        // The replay key is recorded before any check, so a second identical copy is ignored even
        // when the first copy failed validation.
        val replay = control.replayKey()
        if (markRotationReplaySeen(replay)) {
            // Replayed rotate messages are ignored as idempotent no-op.
            return true
        }

        val now = nowSec()
        cleanupStaleRotationState(now)
        val maxSkew = rotationConfig.maxClockSkewSec
        when {
            control.init != null -> {
                val init = control.init
                // Each message type goes through the same order: freshness within maxClockSkewSec,
                // addressing, then signature; failures end handling with true and no reply.
                if (!isFresh(init.timestampSec, now, maxSkew)) return true
                if (init.to != localPrincipalId || init.from != sender) return true
                // An init must name the very key that opened this envelope, so both sides agree on
                // the key being replaced.
                if (init.oldKeyId != matched.keyId) return true
                yield()
                if (!verifyRotation(sender, rotateInitPayload(init.unsigned()), init.signature))
                    return true
                yield()

                // The responder's ephemeral key is new for every accepted init, so a re-sent init
                // with a new timestamp yields a different candidate.
                val ackSecret = DecryptingSecretKey.new()
                val ackPublic = BinaryData.of(ackSecret.publicKey.keyBytes)
                // The responder uses its ack secret with the initiator's public key; the initiator
                // later uses its init secret with the ack public key, and both pass the same
                // publics, nonce and old key id.
                val candidate =
                    deriveRotateSharedKey(
                        remote = sender,
                        local = localPrincipalId,
                        oldKeyId = init.oldKeyId,
                        initPublic = init.initEphemeralPublic,
                        ackPublic = ackPublic,
                        nonce = init.nonce,
                        localSecret = ackSecret.keyBytes,
                        remotePublic = init.initEphemeralPublic.toByteArray().asUByteArray(),
                    )
                yield()
                // A new pending candidate replaces any earlier one from this sender, and the
                // completed record is cleared so that a repeated commit from an old round no
                // longer gets a confirm.
                rotationLock.withLock {
                    inboundPendingByRemote[sender] =
                        InboundRotationPending(
                            oldKeyId = init.oldKeyId,
                            nonce = init.nonce,
                            candidateKey = candidate,
                            candidateKeyId = deriveSessionKeyId(candidate),
                            createdAtSec = now,
                        )
                    inboundCompletedByRemote.remove(sender)
                }

                val signingKey = rotationConfig.signingKey ?: return true
                val ackUnsigned =
                    E2eRotateAckUnsigned(
                        from = localPrincipalId,
                        to = sender,
                        oldKeyId = init.oldKeyId,
                        nonce = init.nonce,
                        initEphemeralPublic = init.initEphemeralPublic,
                        ackEphemeralPublic = ackPublic,
                        timestampSec = now,
                    )
                val ack =
                    E2eRotateAck(
                        from = ackUnsigned.from,
                        to = ackUnsigned.to,
                        oldKeyId = ackUnsigned.oldKeyId,
                        nonce = ackUnsigned.nonce,
                        initEphemeralPublic = ackUnsigned.initEphemeralPublic,
                        ackEphemeralPublic = ackUnsigned.ackEphemeralPublic,
                        timestampSec = ackUnsigned.timestampSec,
                        signature = signRotation(signingKey, rotateAckPayload(ackUnsigned)),
                    )
                yield()
                // The ack is sealed with the key that opened the init, which is still the old key
                // on both sides.
                publishRotationControl(
                    remote = sender,
                    using = matched,
                    control = E2eRotationControl(ack = ack),
                )
                return true
            }

            control.ack != null -> {
                val ack = control.ack
                if (!isFresh(ack.timestampSec, now, maxSkew)) return true
                if (ack.to != localPrincipalId || ack.from != sender) return true
                yield()
                if (!verifyRotation(sender, rotateAckPayload(ack.unsigned()), ack.signature))
                    return true
                yield()

                // An ack without initiator state for this sender is ignored.
                val outbound =
                    rotationLock.withLock {
                        rotationStateByRemote[sender]
                    } ?: return true
                // The old key id, nonce and init public must all match the stored init, so the ack
                // answers this round and not an earlier one.
                if (outbound.oldKeyId != ack.oldKeyId) return true
                if (outbound.initNonce != ack.nonce) return true
                if (outbound.initPublic != ack.initEphemeralPublic) return true
                val candidate =
                    deriveRotateSharedKey(
                        remote = sender,
                        local = localPrincipalId,
                        oldKeyId = ack.oldKeyId,
                        initPublic = ack.initEphemeralPublic,
                        ackPublic = ack.ackEphemeralPublic,
                        nonce = ack.nonce,
                        localSecret = outbound.initSecret.keyBytes,
                        remotePublic = ack.ackEphemeralPublic.toByteArray().asUByteArray(),
                    )
                yield()
                val candidateKeyId = deriveSessionKeyId(candidate)
                // Moving to WAITING_FOR_CONFIRM resets retries to 0 and restarts startedAtSec and
                // lastSentAtSec for the new phase.
                rotationLock.withLock {
                    rotationStateByRemote[sender] =
                        outbound.copy(
                            phase = RotationPhase.WAITING_FOR_CONFIRM,
                            ackPublic = ack.ackEphemeralPublic,
                            candidateKey = candidate,
                            candidateKeyId = candidateKeyId,
                            startedAtSec = now,
                            lastSentAtSec = now,
                            retries = 0,
                        )
                }

                val signingKey = rotationConfig.signingKey ?: return true
                val commitUnsigned =
                    E2eRotateCommitUnsigned(
                        from = localPrincipalId,
                        to = sender,
                        oldKeyId = ack.oldKeyId,
                        nonce = ack.nonce,
                        initEphemeralPublic = ack.initEphemeralPublic,
                        ackEphemeralPublic = ack.ackEphemeralPublic,
                        candidateKeyId = candidateKeyId,
                        timestampSec = now,
                    )
                val commit =
                    E2eRotateCommit(
                        from = commitUnsigned.from,
                        to = commitUnsigned.to,
                        oldKeyId = commitUnsigned.oldKeyId,
                        nonce = commitUnsigned.nonce,
                        initEphemeralPublic = commitUnsigned.initEphemeralPublic,
                        ackEphemeralPublic = commitUnsigned.ackEphemeralPublic,
                        candidateKeyId = commitUnsigned.candidateKeyId,
                        timestampSec = commitUnsigned.timestampSec,
                        signature = signRotation(signingKey, rotateCommitPayload(commitUnsigned)),
                    )
                yield()
                // The commit carries only the candidate key id, never the key, so the responder
                // can compare it against its own derivation.
                publishRotationControl(
                    remote = sender,
                    using = matched,
                    control = E2eRotationControl(commit = commit),
                )
                return true
            }

            control.commit != null -> {
                val commit = control.commit
                if (!isFresh(commit.timestampSec, now, maxSkew)) return true
                if (commit.to != localPrincipalId || commit.from != sender) return true
                yield()
                if (!verifyRotation(sender, rotateCommitPayload(commit.unsigned()), commit.signature))
                    return true
                yield()

                // Checked before the pending entry, because after a completed install there is no
                // pending entry left to match.
                val completed =
                    rotationLock.withLock {
                        inboundCompletedByRemote[sender]
                    }
                // A commit for a rotation already completed here: just send the confirm again.
                if (
                    completed != null &&
                    completed.oldKeyId == commit.oldKeyId &&
                    completed.nonce == commit.nonce &&
                    completed.candidateKeyId == commit.candidateKeyId
                ) {
                    // The confirm is rebuilt with a fresh timestamp, so it has a new replay key
                    // and is not dropped as a duplicate.
                    val signingKey = rotationConfig.signingKey ?: return true
                    val confirmUnsigned =
                        E2eRotateConfirmUnsigned(
                            from = localPrincipalId,
                            to = sender,
                            oldKeyId = commit.oldKeyId,
                            nonce = commit.nonce,
                            candidateKeyId = commit.candidateKeyId,
                            timestampSec = now,
                        )
                    val confirm =
                        E2eRotateConfirm(
                            from = confirmUnsigned.from,
                            to = confirmUnsigned.to,
                            oldKeyId = confirmUnsigned.oldKeyId,
                            nonce = confirmUnsigned.nonce,
                            candidateKeyId = confirmUnsigned.candidateKeyId,
                            timestampSec = confirmUnsigned.timestampSec,
                            signature = signRotation(signingKey, rotateConfirmPayload(confirmUnsigned)),
                        )
                    yield()
                    publishRotationControl(
                        remote = sender,
                        using = matched,
                        control = E2eRotationControl(confirm = confirm),
                    )
                    return true
                }

                val pending =
                    rotationLock.withLock {
                        inboundPendingByRemote[sender]
                    } ?: return true
                // All three fields must match the pending entry; a commit whose candidate id
                // differs leaves the pending entry in place.
                if (pending.oldKeyId != commit.oldKeyId) return true
                if (pending.nonce != commit.nonce) return true
                if (pending.candidateKeyId != commit.candidateKeyId) return true
                val candidate = pending.candidateKey
                // The responder installs the new key on commit. Example: now 1000 and
                // oldKeyRetainSec 300 keep the previous key usable until 1300.
                lifecycle.installNegotiatedSessionKey(
                    remote = sender.value,
                    sharedKey = candidate,
                    generatedAtSec = now,
                    retainPreviousUntilSec = now + rotationConfig.oldKeyRetainSec,
                )
                // Moving the round from pending to completed lets a repeated commit be answered
                // with a confirm until negotiationTimeoutSec passes.
                rotationLock.withLock {
                    inboundPendingByRemote.remove(sender)
                    inboundCompletedByRemote[sender] =
                        CompletedInboundRotation(
                            oldKeyId = commit.oldKeyId,
                            nonce = commit.nonce,
                            candidateKeyId = commit.candidateKeyId,
                            completedAtSec = now,
                        )
                }

                val signingKey = rotationConfig.signingKey ?: return true
                val confirmUnsigned =
                    E2eRotateConfirmUnsigned(
                        from = localPrincipalId,
                        to = sender,
                        oldKeyId = commit.oldKeyId,
                        nonce = commit.nonce,
                        candidateKeyId = commit.candidateKeyId,
                        timestampSec = now,
                    )
                val confirm =
                    E2eRotateConfirm(
                        from = confirmUnsigned.from,
                        to = confirmUnsigned.to,
                        oldKeyId = confirmUnsigned.oldKeyId,
                        nonce = confirmUnsigned.nonce,
                        candidateKeyId = confirmUnsigned.candidateKeyId,
                        timestampSec = confirmUnsigned.timestampSec,
                        signature = signRotation(signingKey, rotateConfirmPayload(confirmUnsigned)),
                    )
                yield()
                // The confirm is still sealed with the key that opened the commit, so the
                // initiator can open it before it installs the new key.
                publishRotationControl(
                    remote = sender,
                    using = matched,
                    control = E2eRotationControl(confirm = confirm),
                )
                return true
            }

            control.confirm != null -> {
                val confirm = control.confirm
                if (!isFresh(confirm.timestampSec, now, maxSkew)) return true
                if (confirm.to != localPrincipalId || confirm.from != sender) return true
                yield()
                if (!verifyRotation(sender, rotateConfirmPayload(confirm.unsigned()), confirm.signature))
                    return true
                yield()

                // A confirm without initiator state is ignored; the state is removed once the key
                // is installed, so a later copy also ends here.
                val state =
                    rotationLock.withLock {
                        rotationStateByRemote[sender]
                    } ?: return true
                if (
                    state.oldKeyId != confirm.oldKeyId ||
                    state.initNonce != confirm.nonce
                ) return true
                // The candidate key is null while still waiting for the ack, so an early confirm
                // is ignored.
                val candidate = state.candidateKey ?: return true
                if (confirm.candidateKeyId != state.candidateKeyId) return true

                // The initiator installs on confirm, so both sides switch keys only after the
                // responder has installed its copy.
                lifecycle.installNegotiatedSessionKey(
                    remote = sender.value,
                    sharedKey = candidate,
                    generatedAtSec = now,
                    retainPreviousUntilSec = now + rotationConfig.oldKeyRetainSec,
                )
                rotationLock.withLock {
                    rotationStateByRemote.remove(sender)
                }
                return true
            }

            else -> return true
        }
    }

    /** Remove timed-out pending and completed inbound rotations and exhausted outbound rotations. */
    private suspend fun cleanupStaleRotationState(nowSec: Long) {
        rotationLock.withLock {
            // Example with negotiationTimeoutSec 30: a pending entry created at 100 is removed at
            // now 130 or later, since the test uses >=.
            inboundPendingByRemote.entries.removeAll { (_, pending) ->
                nowSec - pending.createdAtSec >= rotationConfig.negotiationTimeoutSec
            }
            inboundCompletedByRemote.entries.removeAll { (_, state) ->
                nowSec - state.completedAtSec >= rotationConfig.negotiationTimeoutSec
            }

            // Outbound state is removed here only when the round has both timed out and used all
            // retries.
            rotationStateByRemote.entries.removeAll { (_, state) ->
                nowSec - state.startedAtSec >= rotationConfig.negotiationTimeoutSec
                    && state.retries >= rotationConfig.maxRetries
            }
        }
    }

    /** Publish a rotation control block sealed with the given session key; publish failures are ignored. */
    private suspend fun publishRotationControl(
        remote: PrincipalId,
        using: E2eSessionSharedKey,
        control: E2eRotationControl,
    ) {
        val bytes = encodeRotationControl(control)
        yield()
        // The port values wrap to 65533 and 65534 when converted to UShort; the plaintext control
        // bytes are set as payload only to build the block that is sealed.
        val block = ClientBlock(
            recipients = listOf(remote),
            from = localPrincipalId,
            port = (-3).toUShort(),
            fromPort = (-2).toUShort(),
            payload = bytes,
        )
        // Sealed without prekey or wrapped key material; only the given session key is used.
        val wrapped = E2eEnvelopeCodec.seal(
            plainPayload = bytes,
            block = block,
            sender = localPrincipalId,
            recipient = remote,
            sharedKey = using.sharedKey,
        )
        yield()
        val sealed = block.copy(payload = wrapped)
        // Failures are swallowed, so a lost control message is recovered only by the retry logic
        // in maybeInitiateRotation.
        runCatching { delegate.publish(sealed) }
    }

    /** Record a rotation replay key; returns true if it was already seen. Oldest keys are evicted past the cache size. */
    private suspend fun markRotationReplaySeen(replayKey: BinaryData): Boolean {
        // Runs under rotationLock, so checking and inserting a replay key happen as one step for
        // concurrent inbound handlers.
        return rotationLock.withLock {
            if (rotationReplayKeys.containsKey(replayKey)) return@withLock true
            rotationReplayKeys[replayKey] = Unit
            while (rotationReplayKeys.size > config.inboundReplayCacheSize) {
                yield()
                // Eviction follows insertion order, so the oldest rotation replay key goes first,
                // as in the envelope replay cache.
                val first = rotationReplayKeys.keys.firstOrNull() ?: break
                rotationReplayKeys.remove(first)
            }
            false
        }
    }

    internal fun trace(message: String) {
        // Only the first eight hex characters of the local id prefix each message, enough to tell
        // sessions apart in the log.
        ZetrTrace.log("e2e-protected", "me=${localPrincipalId.value.toHex().take(8)} $message")
    }
}
