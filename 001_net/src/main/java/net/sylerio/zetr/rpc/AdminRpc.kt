/*
 * Declares the admin commands as Command values. Each one pairs a dotted name string with
 * String.serializer() and with the serializers for its request and result types. Fifteen commands
 * sit in one object and cover service stats, on-demand replication, metrics, membership, prekey
 * stats and access control. The vault and self-store stats results come from the bus protocol
 * package, not from this rpc package. Nothing here runs a command; these values only describe
 * them.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer

import net.sylerio.zetr.bus.protocol.SelfStoreServiceStats
import net.sylerio.zetr.bus.protocol.VaultServiceStats

/**
 * Because the commands are vals of a single object, each definition exists as one shared instance.
 */
object AdminRpc {
    val vaultStatsGet =
        Command(
            "admin.vault.stats.get",
            String.serializer(),
            AdminVaultStatsGetRequest.serializer(),
            VaultServiceStats.serializer()
        )

    val selfStoreStatsGet =
        Command(
            "admin.selfstore.stats.get",
            String.serializer(),
            AdminSelfStoreStatsGetRequest.serializer(),
            SelfStoreServiceStats.serializer()
        )

    /**
     * Its result, AdminReplicateNowResult, reports peer counts and pushed, pulled or merged counts
     * for the authz, vault and self-store parts.
     */
    val replicateNow =
        Command(
            "admin.replicate.now",
            String.serializer(),
            AdminReplicateNowRequest.serializer(),
            AdminReplicateNowResult.serializer()
        )

    val metricsSnapshotGet =
        Command(
            "admin.metrics.snapshot.get",
            String.serializer(),
            AdminMetricsSnapshotGetRequest.serializer(),
            AdminMetricsSnapshotResult.serializer()
        )

    val membershipGet =
        Command(
            "admin.membership.get",
            String.serializer(),
            AdminMembershipGetRequest.serializer(),
            AdminMembershipGetResult.serializer()
        )

    val e2ePrekeyStatsGet =
        Command(
            "admin.e2e.prekey.stats.get",
            String.serializer(),
            AdminE2ePrekeyStatsGetRequest.serializer(),
            E2ePrekeyStatsResult.serializer()
        )

    val accessGet =
        Command(
            "admin.access.get",
            String.serializer(),
            AdminAccessGetRequest.serializer(),
            AdminAccessGetResult.serializer()
        )

    /**
     * setTier, ban, unban and invite.redeem all answer with AdminAccessMutationResult, so a change
     * to that type affects all four commands.
     */
    val accessSetTier =
        Command(
            "admin.access.setTier",
            String.serializer(),
            AdminAccessSetTierRequest.serializer(),
            AdminAccessMutationResult.serializer()
        )

    val accessBan =
        Command(
            "admin.access.ban",
            String.serializer(),
            AdminAccessBanRequest.serializer(),
            AdminAccessMutationResult.serializer()
        )

    val accessUnban =
        Command(
            "admin.access.unban",
            String.serializer(),
            AdminAccessUnbanRequest.serializer(),
            AdminAccessMutationResult.serializer()
        )

    val accessHistoryGet =
        Command(
            "admin.access.history.get",
            String.serializer(),
            AdminAccessHistoryGetRequest.serializer(),
            AdminAccessHistoryGetResult.serializer()
        )

    /**
     * Invite create, list and revoke each have a result type of their own, unlike redeem, which
     * shares the mutation result.
     */
    val accessInviteCreate =
        Command(
            "admin.access.invite.create",
            String.serializer(),
            AdminAccessInviteCreateRequest.serializer(),
            AdminAccessInviteCreateResult.serializer()
        )

    val accessInviteRedeem =
        Command(
            "admin.access.invite.redeem",
            String.serializer(),
            AdminAccessInviteRedeemRequest.serializer(),
            AdminAccessMutationResult.serializer()
        )

    val accessInviteList =
        Command(
            "admin.access.invite.list",
            String.serializer(),
            AdminAccessInviteListRequest.serializer(),
            AdminAccessInviteListResult.serializer()
        )

    /**
     * Every name string uses dots, and admin.access.setTier also carries a camel-case segment. The
     * string, not the Kotlin property name, is what gets passed to Command.
     */
    val accessInviteRevoke =
        Command(
            "admin.access.invite.revoke",
            String.serializer(),
            AdminAccessInviteRevokeRequest.serializer(),
            AdminAccessInviteRevokeResult.serializer()
        )
}
