package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.SelfStoreMutationFailureReason

/**
 * Result of a self-store mutation attempt.
 */
@Serializable
data class SelfStoreMutationResult(
    val accepted: Boolean,
    val reason: SelfStoreMutationFailureReason? = null,
    val activeHeadHash: BinaryData? = null,
    val activeBlobHash: BinaryData? = null,
    val storedBytesUsed: Long? = null,
    val storedBytesLimit: Long? = null,
)
