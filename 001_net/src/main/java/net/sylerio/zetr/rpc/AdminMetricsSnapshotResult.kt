/*
 * Groups one admin metrics snapshot for RPC: a timeSec value plus replication, authorization,
 * runtime and transport metric sections, serializable through kotlinx.serialization.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminMetricsSnapshotResult(
    val timeSec: Long,
    val authzReplication: AdminAuthzReplicationMetrics,
    val vaultReplication: AdminVaultReplicationMetrics,
    val selfStoreReplication: AdminSelfStoreReplicationMetrics,
    val authorization: AdminAuthorizationMetrics,
    val runtime: AdminRuntimeMetrics,
    val transport: AdminTransportMetrics,
)
