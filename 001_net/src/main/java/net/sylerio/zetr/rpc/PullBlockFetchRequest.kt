/*
 * Wraps a single block identifier as a request payload that kotlinx.serialization can encode.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

/**
 * blockId uses BinaryDataSerializer instead of a default serializer.
 */
@Serializable
data class PullBlockFetchRequest(
    @Serializable(with = BinaryDataSerializer::class)
    val blockId: BinaryData,
)
