/*
 * Serializable message with the same records shape as AuthzPullResponse, each element encoded
 * through BinaryDataSerializer.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthzPushRequest(
    val records: List<@Serializable(with = BinaryDataSerializer::class) BinaryData>
)
