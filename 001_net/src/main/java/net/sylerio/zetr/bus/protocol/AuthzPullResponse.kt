/*
 * Serializable message holding a list of BinaryData records, each element encoded through
 * BinaryDataSerializer.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthzPullResponse(
    val records: List<@Serializable(with = BinaryDataSerializer::class) BinaryData>
)
