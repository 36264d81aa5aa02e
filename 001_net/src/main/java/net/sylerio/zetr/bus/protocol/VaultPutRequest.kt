package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Though private, blob is still serialized and compared by equals, but other code cannot read it.
 */
@Serializable
data class VaultPutRequest(
    private val blob: VaultBlob,
)
