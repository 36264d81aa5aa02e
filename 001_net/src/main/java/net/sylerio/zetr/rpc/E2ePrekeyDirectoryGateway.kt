/*
 * Suspending contract for storing a prekey bundle and fetching an owner's bundles, where expired
 * bundles come back only on request.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Lower-level than E2ePrekeyGateway: claims cannot be released.
 */
interface E2ePrekeyDirectoryGateway {
    suspend fun put(bundle: E2ePrekeyBundle): E2ePrekeyPutResult
    suspend fun get(ownerPrincipalId: PrincipalId, includeExpired: Boolean): List<E2ePrekeyBundle>
}
