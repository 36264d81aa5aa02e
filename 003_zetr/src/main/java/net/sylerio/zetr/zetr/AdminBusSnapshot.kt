/*
 * Groups five admin results (metrics, membership, self-store and vault service stats, and E2E
 * prekey stats) into one immutable value.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.SelfStoreServiceStats
import net.sylerio.zetr.bus.protocol.VaultServiceStats
import net.sylerio.zetr.rpc.AdminMembershipGetResult
import net.sylerio.zetr.rpc.AdminMetricsSnapshotResult
import net.sylerio.zetr.rpc.E2ePrekeyStatsResult

/**
 * Data class equality compares all five fields together.
 */
internal data class AdminBusSnapshot(
    val metrics: AdminMetricsSnapshotResult,
    val membership: AdminMembershipGetResult,
    val selfStoreStats: SelfStoreServiceStats,
    val vaultStats: VaultServiceStats,
    val e2ePrekeyStats: E2ePrekeyStatsResult,
)
