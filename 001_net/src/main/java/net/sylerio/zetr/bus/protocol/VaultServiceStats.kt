/*
 * Carries five integer counts for a vault service as one serializable message, each marked
 * @Unsigned.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * The two private counts are still serialized, since kotlinx serialization includes every primary
 * constructor property.
 */
@Serializable
data class VaultServiceStats(
    @Unsigned val vaultIds: Int,
    @Unsigned private val aliasKeys: Int,
    @Unsigned val blobHistoryEntries: Int,
    @Unsigned private val aliasHistoryEntries: Int,
    @Unsigned val aliasHeads: Int
)
