/*
 * Serializable record of the last replication tick's start, duration and peer count, plus running
 * totals of heads and blobs pulled and merged.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class AdminSelfStoreReplicationMetrics(
    val lastTickStartedAtMs: Long,
    val lastTickDurationMs: Long,
    @Unsigned val lastTickPeers: Int,
    val totalHeadsPulled: Long,
    val totalBlobsPulled: Long,
    val totalHeadsMerged: Long,
    val totalBlobsMerged: Long,
)
