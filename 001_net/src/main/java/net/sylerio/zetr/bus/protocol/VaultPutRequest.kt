package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * The blob is serialized and compared by equals; the vault service reads it.
 */
@Serializable
data class VaultPutRequest(
    val blob: VaultBlob,
)
