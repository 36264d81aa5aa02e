/*
 * Serializable vault replication snapshot: last tick's start, duration and peer count, plus
 * running totals of blobs and aliases pulled and accepted.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class AdminVaultReplicationMetrics(
    private val lastTickStartedAtMs: Long,
    private val lastTickDurationMs: Long,
    @Unsigned val lastTickPeers: Int,
    val totalBlobsPulled: Long,
    val totalAliasesPulled: Long,
    val totalBlobsAccepted: Long,
    val totalAliasesAccepted: Long,
)
