/*
 * Serializable metadata pairing a binary key with binary block ids and a total size.
 */
package selnero

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Extendable
@Serializable
data class PullBlockMeta(
    @Serializable(with = BinaryDataSerializer::class)
    val key: BinaryData,
    val blockIds: List<@Serializable(with = BinaryDataSerializer::class) BinaryData>,
    val totalSize: Long,
)
