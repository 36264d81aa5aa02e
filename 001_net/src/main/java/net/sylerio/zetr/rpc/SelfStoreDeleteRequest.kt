/*
 * Serializable delete payload: an optional expected head hash, which defaults to null, the
 * tombstone head, and blob hashes to prune, which default to empty, with hashes encoded by
 * BinaryDataSerializer.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class SelfStoreDeleteRequest(
    @Serializable(with = net.sylerio.zetr.bus.protocol.BinaryDataSerializer::class)
    val expectedHeadHash: net.sylerio.zetr.bus.protocol.BinaryData? = null,
    val tombstoneHead: net.sylerio.zetr.bus.protocol.SelfStoredHead,
    val pruneBlobHashes: List<@Serializable(with = net.sylerio.zetr.bus.protocol.BinaryDataSerializer::class) net.sylerio.zetr.bus.protocol.BinaryData> = emptyList(),
)
