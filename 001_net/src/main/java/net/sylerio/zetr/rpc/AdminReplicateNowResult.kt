/*
 * Holds the counters that the admin.replicate.now command in AdminRpc returns, one Int per figure,
 * each marked with bipack's @Unsigned annotation.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * The fields fall into three groups by prefix (authz, vault and selfStore), and each group starts
 * with a peer count.
 */
@Serializable
data class AdminReplicateNowResult(
    @Unsigned val authzPeers: Int,
    @Unsigned val authzPushed: Int,
    @Unsigned val authzPulled: Int,
    @Unsigned val vaultPeers: Int,
    @Unsigned val vaultBlobsPulled: Int,
    @Unsigned val vaultAliasesPulled: Int,
    @Unsigned val selfStorePeers: Int,
    @Unsigned val selfStoreHeadsPulled: Int,
    @Unsigned val selfStoreBlobsPulled: Int,
    @Unsigned val selfStoreHeadsMerged: Int,
    @Unsigned val selfStoreBlobsMerged: Int,
)
