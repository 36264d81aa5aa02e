package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Lower-level than E2ePrekeyGateway: put returns no result and claims cannot be released.
 */
interface E2ePrekeyDirectoryGateway {
    suspend fun put(bundle: E2ePrekeyBundle)
    suspend fun get(ownerPrincipalId: PrincipalId, includeExpired: Boolean): List<E2ePrekeyBundle>
}
