package net.sylerio.zetr.bus.protocol

import kotlin.time.Clock
import kotlinx.coroutines.yield

// This file is an excerpt of a larger class. It holds the outbound publish path: choosing
// routes or key material for a recipient, retrying delivery, and sealing a single block.
// Members used here but declared in other parts of the class:
//   fun getClientId(): BinaryData
//   suspend fun publishFanout(block: ClientBlock, sender: BinaryData, ownerRecipient: BinaryData, routes: List<E2eOutboundRoute>): BlockId
//   suspend fun publishFallback(block: ClientBlock, sender: BinaryData, ownerRecipient: BinaryData, routes: List<E2eOutboundRoute>): BlockId
//   suspend fun maybeInitiateRotation(remote: BinaryData)
class ProtectedClientSession(
    private val delegate: ClientSession,
    private val keyResolver: E2eSharedKeyResolver,
    private val config: E2eProtectionConfig,
): ClientSession {
    override suspend fun publish(block: ClientBlock): BlockId {
        require(block.recipients.size == 1) {
            "ProtectedClientSession currently supports point-to-point blocks only"
        }
        val sender = PrincipalId(getClientId())
        val recipient = block.recipients.first()
        maybeInitiateRotation(recipient)

        val routingResolver = keyResolver as? E2eRoutingResolver
        if (routingResolver != null) {
            // Caps how many routes are requested: 8 when one preferred route is tried with
            // fallbacks, 64 when every route is published to.
            val maxRoutes = when (config.deliveryMode) {
                E2eDeliveryMode.PREFERRED_WITH_FALLBACK -> 8
                E2eDeliveryMode.FANOUT_ALL -> 64
            }
            // A failed first attempt re-resolves the routes and tries once more;
            // a failure on the second attempt is rethrown.
            repeat(2) { attempt ->
                val routes = routingResolver.resolveRoutesForOwner(recipient, maxRoutes)
                // Suspends here so cancellation is observed before anything is sent.
                yield()
                // An empty route list is not treated as a failure. If both attempts find no
                // routes, publishing drops through to the single-key path below.
                if (routes.isNotEmpty()) {
                    // A success returns from publish itself. A failure on the first attempt is
                    // swallowed so the loop re-resolves routes; the second failure propagates.
                    runCatching {
                        when (config.deliveryMode) {
                            E2eDeliveryMode.PREFERRED_WITH_FALLBACK -> {
                                return publishFallback(block, sender, recipient, routes)
                            }
                            E2eDeliveryMode.FANOUT_ALL -> {
                                return publishFanout(block, sender, recipient, routes)
                            }
                        }
                    }.getOrElse { err ->
                        if (attempt == 1) throw err
                    }
                }
            }
        }

        val keyMaterial = if (keyResolver is E2eAdvancedKeyResolver) {
            keyResolver.resolveForOutbound(recipient)
        } else {
            // A plain resolver only yields a bare shared key. Null stays null and fails the check
            // below.
            keyResolver.resolveSharedKey(recipient)?.let { E2eOutboundKeyMaterial(it) }
        }
        requireNotNull(keyMaterial) { "missing E2E key material for recipient $recipient" }
        return publishSingle(
            block = block,
            sender = sender,
            recipientPrincipal = recipient,
            material = keyMaterial,
        )
    }

    override suspend fun commit(blockId: BlockId) {
        delegate.commit(blockId)
    }

    override suspend fun close() {
        delegate.close()
    }

    private suspend fun publishSingle(
        block: ClientBlock,
        sender: PrincipalId,
        recipientPrincipal: PrincipalId,
        material: E2eOutboundKeyMaterial,
    ): BlockId {
        // A prekey id may not be paired with a wrapped shared key. Either one alone, or neither,
        // passes.
        require(material.recipientPrekeyId == null || material.wrappedSharedKey == null) {
            "wrappedSharedKey prekey exchange is forbidden; use DH-derived key material only"
        }
        material.recipientPrekeyClaimExpiresAtMs?.let { expAt ->
            val nowMs = Clock.System.now().toEpochMilliseconds()
            // An expiry equal to the current millisecond already counts as expired.
            if (expAt <= nowMs) {
                throw IllegalStateException("recipient prekey claim is expired")
            }
        }
        val payload = E2eEnvelopeCodec.seal(
            payload = block.payload,
            block = block,
            sender = sender,
            recipient = recipientPrincipal,
            sharedKey = material.sharedKey,
            senderEphemeralPublic = material.senderEphemeralPublic,
            recipientPrekeyId = material.recipientPrekeyId,
            recipientPrekeyClaimId = material.recipientPrekeyClaimId,
            wrappedSharedKey = material.wrappedSharedKey
        )
        // Other block fields are kept. Only the recipient list and the now-sealed payload are
        // replaced.
        val protected = block.copy(
            recipients = listOf(recipientPrincipal),
            payload = payload
        )
        return delegate.publish(protected)
    }

}
