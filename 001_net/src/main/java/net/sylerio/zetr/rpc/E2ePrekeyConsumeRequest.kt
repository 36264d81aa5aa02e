/*
 * Serializable request naming a prekey by its binary id, with an optional claim id that defaults
 * to null; both fields are encoded through BinaryDataSerializer.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Deprecated("E2E V2 does not consume signed receiving-key epochs.")
@Serializable
data class E2ePrekeyConsumeRequest(
    @Serializable(with = BinaryDataSerializer::class)
    val prekeyId: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val claimId: BinaryData? = null,
)
