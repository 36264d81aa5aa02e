package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Snapshot of the self store: its heads and blobs.
 */
@Serializable
data class SelfStoreSnapshotResponse(
    val heads: List<@Serializable(with = BinaryDataSerializer::class) BinaryData>,
    val blobs: List<@Serializable(with = BinaryDataSerializer::class) BinaryData>,
)
