/*
 * Keeps one active end-to-end session key per remote principal, plus older keys kept for inbound
 * decryption. It builds outbound routes by fetching prekey bundles and deriving a Diffie-Hellman
 * shared key from a fresh ephemeral key for each bundle. A Mutex guards sessionsByRemote. Outbound
 * resolution, negotiated installs and inbound handshakes each install keys under that lock through
 * upsertActiveLocked. Each then calls onSessionKeyUpdated only after releasing the lock, because
 * exportSessionsByRemote takes the same non-reentrant Mutex. Restoring a snapshot never overwrites
 * a remote that is already present.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import net.sylerio.crypto2.DecryptingSecretKey
import net.sylerio.crypto2.EncryptingPublicKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.E2eOutboundKeyMaterial
import net.sylerio.zetr.bus.protocol.E2eOutboundRoute
import net.sylerio.zetr.bus.protocol.E2eRoutingResolver
import net.sylerio.zetr.bus.protocol.E2eSessionKeyLifecycleResolver
import net.sylerio.zetr.bus.protocol.E2eSessionSharedKey
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.bus.protocol.deriveSessionKeyId
import net.sylerio.zetr.trace.ZetrTrace

class RpcPrekeyE2eResolver(
    client: E2ePrekeyGateway,
    private val signedPrekeyStore: E2eSignedPrekeyStore,
    private val onLocalPrekeyConsumed: (suspend (BinaryData) -> Unit)?,
    private val sessionCacheTtlSec: Long,
    private val handshakeScope: CoroutineScope?,
) : E2eRoutingResolver, E2eSessionKeyLifecycleResolver {

    @Volatile
    private var client: E2ePrekeyGateway = client

    private val lock = Mutex()
    /**
     * Read or written only while holding lock, so the active key and old list of a remote change
     * together.
     */
    private val sessionsByRemote = mutableMapOf<PrincipalId, RemoteSessionState>()
    /**
     * Receives a full snapshot after every installed key and is called outside the lock.
     */
    var onSessionKeyUpdated: (suspend (E2eSessionsByRemoteSnapshot) -> Unit)? = null

    override suspend fun resolveForOutbound(remote: BinaryData): E2eOutboundKeyMaterial? {
        // Returns null when no usable bundle produced a route.
        return resolveRoutesForOwner(remote).firstOrNull()?.keyMaterial
    }

    override suspend fun resolveSharedKey(remote: BinaryData): BinaryData? = lock.withLock {
        sessionsByRemote[PrincipalId(remote)]?.active?.sharedKey
    }

    override suspend fun resolveRoutesForOwner(owner: BinaryData, maxRoutes: Int): List<E2eOutboundRoute> {
        val owner = PrincipalId(owner)
        // A cached active key is reused only while the TTL is positive and not reached. With a TTL
        // of 300 and a key generated at 1000, now=1299 hits the cache and now=1300 refetches. A
        // TTL of 0 turns caching off.
        val cached = lock.withLock {
            sessionsByRemote[owner]?.takeIf { current ->
                val age = nowSec() - current.active.generatedAtSec
                sessionCacheTtlSec > 0L && age < sessionCacheTtlSec
            }
        }
        if (cached != null) {
            // A cached hit yields a single route with only the shared key, whatever maxRoutes is,
            // and no ephemeral public or prekey id.
            return listOf(
                E2eOutboundRoute(
                    recipientPrincipalId = owner,
                    keyMaterial = E2eOutboundKeyMaterial(sharedKey = cached.active.sharedKey),
                )
            )
        }

        // The gateway call runs without holding the lock, so other key lookups are not blocked
        // while it is in flight.
        val bundles = client.getPrekeyBundles(owner, includeExpired = false)
        yield()
        // Keeps usable bundles, newest first, at most maxRoutes of them but at least one even when
        // maxRoutes is zero or negative.
        val selectedBundles = bundles.asSequence()
            .filter { it.isUsableFor(owner, allowExpiredForDecryptWindow = false) }
            .sortedByDescending { it.updatedAtMs }
            .take(maxRoutes.coerceAtLeast(1))
            .toList()
        yield()
        val routes = mutableListOf<E2eOutboundRoute>()
        for (bundle in selectedBundles) {
            yield()
            // A bundle whose prekey bytes cannot be parsed is skipped instead of failing the whole
            // resolution.
            val remotePub = runCatching { EncryptingPublicKey(bundle.signedPrekeyPublic.toByteArray().asUByteArray()) }.getOrNull()
                ?: continue
            // A new ephemeral key for each bundle gives every route its own shared key.
            val senderEphemeral = DecryptingSecretKey.generateKeys().secretKey
            val senderEphemeralPublic = BinaryData.of(senderEphemeral.publicKey.keyBytes)
            yield()
            val shared = deriveDhPrekeySharedKey(
                senderEphemeral = senderEphemeral,
                recipientPrekeyPublic = remotePub,
                senderEphemeralPublic = senderEphemeralPublic,
                recipientPrekeyId = bundle.signedPrekeyId,
            )
            yield()
            // The routing principal is preferred when the bundle names one, otherwise the owner.
            routes += E2eOutboundRoute(
                recipientPrincipalId = bundle.routingPrincipalId ?: bundle.ownerPrincipalId,
                keyMaterial = E2eOutboundKeyMaterial(
                    sharedKey = shared,
                    senderEphemeralPublic = senderEphemeralPublic,
                    recipientPrekeyId = bundle.signedPrekeyId,
                ),
            )
        }
        // Only the first route's key becomes the active session for the owner, and nothing is
        // stored when no route was built.
        routes.firstOrNull()?.let { first ->
            lock.withLock { upsertActiveLocked(owner, first.keyMaterial.sharedKey, nowSec(), null) }
            onSessionKeyUpdated?.invoke(exportSessionsByRemote())
        }
        return routes
    }

    override suspend fun getActiveSessionKey(remote: BinaryData): E2eSessionSharedKey? = lock.withLock {
        sessionsByRemote[PrincipalId(remote)]?.active
    }

    override suspend fun getInboundSessionKeys(remote: BinaryData): List<E2eSessionSharedKey> = lock.withLock {
        val remote = PrincipalId(remote)
        val current = sessionsByRemote[remote] ?: return emptyList()
        val now = nowSec()
        // Keeps old keys with no deadline or a deadline not yet passed. At now=500 a deadline of
        // 500 stays and 499 is dropped. Expired keys are also pruned from the map.
        val filteredOld = current.old.filter { key ->
            key.inboundRetainUntilSec == null || key.inboundRetainUntilSec >= now
        }
        if (filteredOld.size != current.old.size) {
            sessionsByRemote[remote] = current.copy(old = filteredOld.toMutableList())
        }
        val updated = sessionsByRemote[remote]!!
        // The active key always comes first, followed by the surviving old keys.
        listOf(updated.active) + filteredOld
    }

    override suspend fun installNegotiatedSessionKey(
        remote: BinaryData,
        sharedKey: BinaryData,
        generatedAtSec: Long,
        retainPreviousUntilSec: Long?
    ): E2eSessionSharedKey {
        val installed = lock.withLock {
            upsertActiveLocked(
                remote = PrincipalId(remote),
                sharedKey = sharedKey,
                generatedAtSec = generatedAtSec,
                retainPreviousUntilSec = retainPreviousUntilSec
            )
        }
        onSessionKeyUpdated?.invoke(exportSessionsByRemote())
        return installed
    }

    override suspend fun resolveForInboundHandshake(
        sender: BinaryData,
        senderEphemeralPublic: BinaryData,
        recipientPrekeyId: BinaryData,
        recipientPrekeyClaimId: BinaryData?,
        wrappedSharedKey: BinaryData?,
    ): BinaryData? {
        ZetrTrace.log("e2e-prekey-resolver", "resolve-inbound sender=${sender.toHex().take(8)} prekeyId=${recipientPrekeyId.toHex().take(8)} hasWrapped=${wrappedSharedKey != null && wrappedSharedKey.size > 0}")
        // Any non-empty wrapped key makes this resolver return null, so it only handles the
        // Diffie-Hellman prekey path.
        if (wrappedSharedKey != null && wrappedSharedKey.size > 0) return null

        val localPrekey = signedPrekeyStore.get(recipientPrekeyId)
        yield()
        if (localPrekey == null) {
            ZetrTrace.log("e2e-prekey-resolver", "resolve-inbound prekeyId=${recipientPrekeyId.toHex().take(8)} NOT-FOUND in local store")
            return null
        }
        // A throwing derivation is turned into a null result rather than propagated.
        val shared = runCatching {
            yield()
            deriveDhPrekeySharedKey(localPrekey, senderEphemeralPublic, recipientPrekeyId)
        }.getOrNull() ?: return null
        yield()
        // Derived keys shorter than 32 bytes are rejected before being stored.
        if (shared.size < 32) return null

        // A successful handshake makes this key the sender's active session and demotes the
        // previous one with its existing retain deadline.
        lock.withLock {
            upsertActiveLocked(
                remote = PrincipalId(sender),
                sharedKey = shared,
                generatedAtSec = nowSec(),
                retainPreviousUntilSec = null,
            )
        }
        onSessionKeyUpdated?.invoke(exportSessionsByRemote())
        return shared
    }

    override suspend fun releaseRouteClaim(owner: BinaryData, claimId: BinaryData) {
        // Release failures are swallowed, so callers never see an error from this method.
        runCatching { client.releasePrekeyClaim(PrincipalId(owner), claimId) }
    }

    suspend fun exportSessionsByRemote(): E2eSessionsByRemoteSnapshot = lock.withLock {
        yield()
        // Old lists are copied so the snapshot does not share the mutable lists held in the map.
        E2eSessionsByRemoteSnapshot(
            sessionsByRemote.map { (remote, state) ->
                E2eSessionsByRemoteEntry(
                    remote = remote,
                    active = state.active,
                    old = state.old.toList(),
                )
            }
        )
    }

    suspend fun restoreSessionsByRemote(snapshot: E2eSessionsByRemoteSnapshot) {
        lock.withLock {
            snapshot.entries.forEach { entry ->
                yield()
                // existing sessions take precedence over restored ones
                if (!sessionsByRemote.containsKey(entry.remote)) {
                    sessionsByRemote[entry.remote] = RemoteSessionState(
                        active = entry.active,
                        old = entry.old.toMutableList(),
                    )
                }
            }
        }
    }

    private fun upsertActiveLocked(
        remote: PrincipalId,
        sharedKey: BinaryData,
        generatedAtSec: Long,
        retainPreviousUntilSec: Long?,
    ): E2eSessionSharedKey {
        val current = sessionsByRemote[remote]
        val old = mutableListOf<E2eSessionSharedKey>()
        if (current != null) {
            old += current.old
            // The previous active key is demoted. It takes the caller's retain deadline when one
            // is given, otherwise its own, and a null deadline keeps it until trimmed.
            old += current.active.copy(inboundRetainUntilSec = retainPreviousUntilSec ?: current.active.inboundRetainUntilSec)
        }
        // The new active key starts with no inbound deadline and a keyId derived from its bytes.
        val next = E2eSessionSharedKey(
            keyId = deriveSessionKeyId(sharedKey),
            sharedKey = sharedKey,
            generatedAtSec = generatedAtSec,
            inboundRetainUntilSec = null,
        )
        // Drops any old entry with the new keyId so reinstalling the same key does not duplicate
        // it. It then keeps the last eight, which are the most recently demoted. Eight old keys
        // plus a demoted active make nine, so the oldest is dropped.
        val trimmedOld = old
            .filterNot { it.keyId == next.keyId }
            .takeLast(8)
            .toMutableList()
        sessionsByRemote[remote] = RemoteSessionState(next, trimmedOld)
        return next
    }
}
