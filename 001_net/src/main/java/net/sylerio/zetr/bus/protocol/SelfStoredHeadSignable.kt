package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Signable part of a self-stored head.
 */
@Serializable
internal data class SelfStoredHeadSignable internal constructor(
    @Unsigned val version: Int,
    val ownerPrincipalId: PrincipalId,
    val slotId: BinaryData,
    val latestSeq: Long,
    val latestBlobHash: BinaryData?,
    val updatedAtMs: Long,
    val state: SelfStoredHeadState
)
