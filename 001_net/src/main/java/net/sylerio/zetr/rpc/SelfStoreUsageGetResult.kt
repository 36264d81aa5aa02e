/*
 * Serializable usage result holding bytes used, an optional byte limit that defaults to null, and
 * four counts marked @Unsigned that default to zero.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class SelfStoreUsageGetResult(
    val storedBytesUsed: Long,
    val storedBytesLimit: Long? = null,
    @Unsigned
    val slotCount: Int = 0,
    @Unsigned
    val activeHeadCount: Int = 0,
    @Unsigned
    val tombstoneHeadCount: Int = 0,
    @Unsigned
    val blobCount: Int = 0,
)
