/*
 * Serializable request that names a blob by its owner's principal id and its hash, with the hash
 * encoded through BinaryDataSerializer.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
data class SelfStoreBlobGetRequest(
    val ownerPrincipalId: PrincipalId,
    @Serializable(BinaryDataSerializer::class)
    val blobHash: BinaryData,
)
