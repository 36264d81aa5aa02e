/*
 * Serializable result that carries prekey statistics as ten counters for owners, bundles,
 * tombstones, consumptions and claims.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Only ownerCount and deviceBundleCount are required; the other eight counters default to zero.
 */
@Serializable
data class E2ePrekeyStatsResult(
    @Unsigned
    val ownerCount: Int,
    @Unsigned
    val deviceBundleCount: Int,
    @Unsigned
    val tombstoneCount: Int = 0,
    @Unsigned
    val consumedBundleCount: Int = 0,
    @Unsigned
    val consumeRequestCount: Int = 0,
    @Unsigned
    val consumeMissCount: Int = 0,
    @Unsigned
    val activeClaimCount: Int = 0,
    @Unsigned
    val claimIssuedCount: Int = 0,
    @Unsigned
    val claimReleaseCount: Int = 0,
    @Unsigned
    val claimMissCount: Int = 0,
)
