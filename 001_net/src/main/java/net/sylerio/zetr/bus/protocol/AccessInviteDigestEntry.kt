/*
 * Serializable entry pairing a code hash and a record id, both encoded by BinaryDataSerializer,
 * with a version number.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AccessInviteDigestEntry(
    @Serializable(BinaryDataSerializer::class)
    val codeHash: BinaryData,
    val version: Long,
    @Serializable(BinaryDataSerializer::class)
    val recordId: BinaryData,
)
