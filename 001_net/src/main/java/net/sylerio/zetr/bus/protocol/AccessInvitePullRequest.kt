/*
 * Serializable request holding a list of codeHashes, each encoded through BinaryDataSerializer.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AccessInvitePullRequest(
    val codeHashes: List<@Serializable(with = BinaryDataSerializer::class) BinaryData>
)
