package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

// Server proof payload.
@Serializable
internal data class C2nServerProofPayload(
    @Unsigned val protocolVersion: Int,
    val clientId: ClientId,
    val clientDhPublic: BinaryData,
    val clientHelloNonce: BinaryData,
    val serverDhPublic: BinaryData,
    val serverHelloNonce: BinaryData,
    val selectedAuthMethod: String
)
