package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.SelfStoredBlob
import net.sylerio.zetr.bus.protocol.SelfStoredHead

/**
 * Stores blob and moves the slot's head to head, only if the current head hashes to
 * expectedHeadHash (null: the slot has no head yet). replaceBlobHashes are dropped afterwards.
 */
@Serializable
data class SelfStorePutRequest(
    val expectedHeadHash: BinaryData? = null,
    val blob: SelfStoredBlob,
    val head: SelfStoredHead,
    val replaceBlobHashes: List<BinaryData> = emptyList(),
)
