/*
 * Serializable record of protocol version, client id, clientDhPublic and clientHelloNonce; the
 * version carries @Unsigned and both byte fields use BinaryDataSerializer.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
internal data class C2nClientProofPayload(
    @Unsigned val protocolVersion: Int,
    val clientId: ClientId,
    @Serializable(with = BinaryDataSerializer::class) val clientDhPublic: BinaryData,
    @Serializable(with = BinaryDataSerializer::class) val clientHelloNonce: BinaryData,
)
