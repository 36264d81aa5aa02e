/*
 * Adds lookup of outbound routes for an owner to the advanced key resolver, plus an optional
 * release of a route claim.
 */
package net.sylerio.zetr.bus.protocol

/**
 * Session-transport specific lookup for opaque wrap-sender routes.
 */
interface E2eRoutingResolver : E2eAdvancedKeyResolver {
    /**
     * Callers that omit maxRoutes get a cap of 8.
     */
    suspend fun resolveRoutesForOwner(
        owner: BinaryData,
        maxRoutes: Int = 8,
    ): List<E2eOutboundRoute>

    /**
     * The default body does nothing, so implementers need not override it.
     */
    suspend fun releaseRouteClaim(
        owner: BinaryData,
        claimId: BinaryData,
    ) {
    }
}
