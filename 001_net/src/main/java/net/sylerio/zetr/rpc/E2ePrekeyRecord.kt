/*
 * Internal serializable prekey record: its id and sealed secret go through BinaryDataSerializer,
 * alongside a creation timestamp and an optional expiry that defaults to null.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Serializable
internal data class E2ePrekeyRecord(
    @Serializable(with = BinaryDataSerializer::class)
    val prekeyId: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val secretSealed: BinaryData,
    val createdAtMs: Long,
    val expiresAtMs: Long? = null,
)
