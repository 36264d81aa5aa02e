/*
 * Serializable snapshot of authorization replication counters, covering timing and peer count of
 * the last tick plus running totals for pushed, pulled, inserted, updated, ignored, conflicting
 * and rejected records.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class AdminAuthzReplicationMetrics(
    val lastTickStartedAtMs: Long,
    val lastTickDurationMs: Long,
    @Unsigned val lastTickPeers: Int,
    val totalPushed: Long,
    val totalPulled: Long,
    val totalInserted: Long,
    val totalUpdated: Long,
    val totalIgnored: Long,
    val totalConflicts: Long,
    val totalRejectedPrincipalMismatch: Long,
    val totalRejectedUntrustedIssuer: Long,
    val totalRejectedInvalidSignature: Long,
    val totalRejectedNotYetValid: Long,
    val totalRejectedExpired: Long,
    val revocationPriorityTriggers: Long
)
