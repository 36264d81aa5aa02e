/*
 * Serializable result holding a single binary key identifier, encoded through BinaryDataSerializer
 * rather than kotlinx's default handling.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer

@Serializable
data class NotificationRegisterResult(
    @Serializable(with = BinaryDataSerializer::class)
    val keyId: BinaryData,
)
