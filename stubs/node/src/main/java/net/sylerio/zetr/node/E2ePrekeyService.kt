// Stand-in for the node, which is not in this repository: the E2E prekey directory.
package net.sylerio.zetr.node

import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.E2ePorts
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle
import net.sylerio.zetr.bus.protocol.E2ePrekeyCrypto
import net.sylerio.zetr.bus.protocol.PrincipalId
import net.sylerio.zetr.rpc.E2ePrekeyGetResult
import net.sylerio.zetr.rpc.E2ePrekeyPutResult
import net.sylerio.zetr.rpc.E2ePrekeyReleaseClaimResult
import net.sylerio.zetr.rpc.E2ePrekeyStatsResult
import net.sylerio.zetr.rpc.E2eRpc

/**
 * Signed prekey bundles per owner, by prekey id. A bundle is taken only from its owner and only
 * with a valid owner signature; readers get an owner's bundles newest first, the expired ones
 * only when they ask. The node issues no claims, so a release finds none to release.
 */
internal class E2ePrekeyService {
    val service = RpcService(PrincipalId(BinaryData.fromUtf8("node-e2e")), E2ePorts.E2E_RPC)

    private val lock = Mutex()
    private val bundles = HashMap<PrincipalId, LinkedHashMap<BinaryData, E2ePrekeyBundle>>()
    private var releaseMisses = 0

    init {
        service.on(E2eRpc.putPrekeyBundle, E2ePrekeyPutResult.serializer()) { call, request ->
            put(call.caller, request.bundle)
        }
        service.on(E2eRpc.getPrekeyBundle, E2ePrekeyGetResult.serializer()) { _, request ->
            val nowMs = Clock.System.now().toEpochMilliseconds()
            val found = lock.withLock { bundles[request.ownerPrincipalId]?.values?.toList().orEmpty() }
            E2ePrekeyGetResult(
                found.filter { request.includeExpired || !isExpired(it, nowMs) }
                    .sortedByDescending { it.updatedAtMs }
            )
        }
        service.on(E2eRpc.releasePrekeyClaim, E2ePrekeyReleaseClaimResult.serializer()) { _, _ ->
            lock.withLock { releaseMisses += 1 }
            E2ePrekeyReleaseClaimResult(accepted = true, released = false, reason = "unknown-claim")
        }
    }

    private suspend fun put(caller: PrincipalId, bundle: E2ePrekeyBundle): E2ePrekeyPutResult {
        if (bundle.ownerPrincipalId != caller) return E2ePrekeyPutResult(false, "not-owner")
        if (!E2ePrekeyCrypto.verifyBundle(bundle)) return E2ePrekeyPutResult(false, "bad-signature")
        if (isExpired(bundle, Clock.System.now().toEpochMilliseconds())) return E2ePrekeyPutResult(false, "expired")
        lock.withLock {
            bundles.getOrPut(bundle.ownerPrincipalId) { LinkedHashMap() }[bundle.signedPrekeyId] = bundle
        }
        return E2ePrekeyPutResult(true)
    }

    private fun isExpired(bundle: E2ePrekeyBundle, nowMs: Long): Boolean =
        bundle.expiresAtMs?.let { it < nowMs } ?: false

    suspend fun stats(): E2ePrekeyStatsResult = lock.withLock {
        E2ePrekeyStatsResult(
            ownerCount = bundles.count { it.value.isNotEmpty() },
            deviceBundleCount = bundles.values.sumOf { it.size },
            claimMissCount = releaseMisses,
        )
    }
}
