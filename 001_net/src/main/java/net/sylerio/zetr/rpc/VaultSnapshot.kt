/*
 * Wraps a binary payload as a serializable value, encoding it with BinaryDataSerializer.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Serializable
data class VaultSnapshot(
    @Serializable(BinaryDataSerializer::class)
    val payload: BinaryData,
)
