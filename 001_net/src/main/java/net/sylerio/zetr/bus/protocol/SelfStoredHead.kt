/*
 * Serializable record of an owner's slot at its latest sequence number, with an optional blob
 * hash, update time in milliseconds, owner signature and a state that defaults to ACTIVE.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Version defaults to 1 and is marked with the bipack Unsigned annotation.
 */
@Serializable
data class SelfStoredHead(
    @Unsigned
    val version: Int = 1,

    val ownerPrincipalId: PrincipalId,
    val slotId: BinaryData,

    val latestSeq: Long,
    val latestBlobHash: BinaryData? = null,

    val updatedAtMs: Long,
    val state: SelfStoredHeadState = SelfStoredHeadState.ACTIVE,

    val ownerSignature: BinaryData
)
