/*
 * Serializable request that sends a list of binary records, each encoded by BinaryDataSerializer.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AccessInvitePushRequest(
    val records: List<@Serializable(with = BinaryDataSerializer::class) BinaryData>
)
