/*
 * Suspending contract for publishing prekey bundles, listing an owner's bundles with or without
 * expired ones, and releasing a claim by owner and claim id.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle
import net.sylerio.zetr.bus.protocol.PrincipalId

interface E2ePrekeyGateway {
    suspend fun putPrekeyBundle(bundle: E2ePrekeyBundle): E2ePrekeyPutResult
    suspend fun getPrekeyBundles(ownerPrincipalId: PrincipalId, includeExpired: Boolean): List<E2ePrekeyBundle>
    /**
     * Returns Unit, so callers get no result to check.
     */
    suspend fun releasePrekeyClaim(ownerPrincipalId: PrincipalId, claimId: BinaryData)
}
