/*
 * Reply to a pull-block fetch: one nullable binary payload, encoded with BinaryDataSerializer.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData

@Serializable
data class PullBlockFetchResult(
    @Serializable(with = net.sylerio.zetr.bus.protocol.BinaryDataSerializer::class)
    val payload: BinaryData?
)
