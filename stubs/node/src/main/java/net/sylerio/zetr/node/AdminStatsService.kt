// Stand-in for the node, which is not in this repository: the admin statistics (admin port).
package net.sylerio.zetr.node

import kotlin.time.Clock
import net.sylerio.zetr.bus.core.NodeMembershipRecord
import net.sylerio.zetr.bus.core.NodeMembershipState
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.NodeEndpoint
import net.sylerio.zetr.bus.protocol.NodeId
import net.sylerio.zetr.bus.protocol.SelfStoreServiceStats
import net.sylerio.zetr.bus.protocol.VaultServiceStats
import net.sylerio.zetr.rpc.AdminAuthorizationMetrics
import net.sylerio.zetr.rpc.AdminAuthzReplicationMetrics
import net.sylerio.zetr.rpc.AdminMembershipGetResult
import net.sylerio.zetr.rpc.AdminMetricsSnapshotResult
import net.sylerio.zetr.rpc.AdminRpc
import net.sylerio.zetr.rpc.AdminRuntimeMetrics
import net.sylerio.zetr.rpc.AdminSelfStoreReplicationMetrics
import net.sylerio.zetr.rpc.AdminTransportMetrics
import net.sylerio.zetr.rpc.AdminVaultReplicationMetrics
import net.sylerio.zetr.rpc.E2ePrekeyStatsResult

/**
 * Statistics for admins, computed from the node's own state when asked. The node is alone, so
 * its membership is itself and every replication counter stays at zero.
 */
internal class AdminStatsService(
    private val node: StandInNode,
    private val access: AdminAccessService,
    private val vault: VaultService,
    private val selfStore: SelfStoreService,
    private val prekeys: E2ePrekeyService,
) {
    private val startedAtSec = Clock.System.now().epochSeconds

    init {
        val service = access.service
        service.on(AdminRpc.vaultStatsGet, VaultServiceStats.serializer()) { call, _ ->
            access.requireAdmin(call)
            vault.stats()
        }
        service.on(AdminRpc.selfStoreStatsGet, SelfStoreServiceStats.serializer()) { call, _ ->
            access.requireAdmin(call)
            selfStore.stats()
        }
        service.on(AdminRpc.e2ePrekeyStatsGet, E2ePrekeyStatsResult.serializer()) { call, _ ->
            access.requireAdmin(call)
            prekeys.stats()
        }
        service.on(AdminRpc.membershipGet, AdminMembershipGetResult.serializer()) { call, _ ->
            access.requireAdmin(call)
            AdminMembershipGetResult(listOf(ownRecord()))
        }
        service.on(AdminRpc.metricsSnapshotGet, AdminMetricsSnapshotResult.serializer()) { call, _ ->
            access.requireAdmin(call)
            snapshot()
        }
    }

    private fun ownRecord(): NodeMembershipRecord {
        val nodeId = NodeId(node.nodeSigningKeyBytes)
        // The stand-in holds no encryption key of its own.
        val endpoints = node.profiles.map { profile ->
            val port = profile.endpointAddress.substringAfterLast(':').substringBefore('/').toInt()
            NodeEndpoint(nodeId, LOCALHOST, port, profile.transportProfileId, node.nodeSigningKeyBytes, BinaryData.EMPTY)
        }
        return NodeMembershipRecord(
            nodeId = nodeId,
            signingPublicKey = node.nodeSigningKeyBytes,
            encryptionPublicKey = BinaryData.EMPTY,
            incarnation = startedAtSec,
            state = NodeMembershipState.ACTIVE,
            updatedAtSec = startedAtSec,
            endpoints = endpoints,
        )
    }

    private suspend fun snapshot(): AdminMetricsSnapshotResult {
        val metrics = node.metrics
        val relay = node.relay.counts()
        return AdminMetricsSnapshotResult(
            timeSec = Clock.System.now().epochSeconds,
            authzReplication = AdminAuthzReplicationMetrics(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
            vaultReplication = AdminVaultReplicationMetrics(0, 0, 0, 0, 0, 0, 0),
            selfStoreReplication = AdminSelfStoreReplicationMetrics(0, 0, 0, 0, 0, 0, 0),
            authorization = AdminAuthorizationMetrics(access.allowedCount, access.deniedCount),
            runtime = AdminRuntimeMetrics(
                activeSessions = relay.liveConnections,
                inMemoryCacheSize = relay.queuedBlocks,
                channelCount = relay.endpoints,
            ),
            transport = AdminTransportMetrics(
                handshakeSuccess = metrics.handshakeSuccess.get(),
                handshakeFailures = metrics.handshakeFailures.get(),
                handshakeFailureReasons = metrics.handshakeFailureReasons.mapValues { it.value.get() },
                sessionAuthFailures = 0,
                frameDecryptFailures = metrics.frameDecryptFailures.get(),
                reconnectAttempts = 0,
                endpointDialFailures = 0,
                rekeyAttempts = 0,
                rekeySuccess = 0,
                rekeyFailures = 0,
                malformedFrames = metrics.malformedFrames.get(),
                frameLimitRejects = 0,
                c2nAcceptQueueRejects = 0,
                c2nFrameQueueOverflows = 0,
                c2nOversizeFrames = 0,
                c2nSessionLimitRejects = 0,
                probeRttLastMs = 0,
                probeTimeouts = 0,
            ),
        )
    }

    private companion object {
        const val LOCALHOST = "127.0.0.1"
    }
}
