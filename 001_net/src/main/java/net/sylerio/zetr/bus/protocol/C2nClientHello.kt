/*
 * Holds the client's serializable handshake hello: DH public key, nonce, offered auth methods and
 * an optional sealed proof.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Callers must supply clientId, clientDhPublic, helloNonce and authMethods; every other field has
 * a default.
 */
@Serializable
data class C2nClientHello(
    @Unsigned val protocolVersion: Int = 1,
    val clientId: ClientId,
    val clientDhPublic: BinaryData,
    val helloNonce: BinaryData,
    val authMethods: List<String>,
    val clientProofSealed: BinaryData? = null,
    val padding: BinaryData = BinaryData.EMPTY,
    @Serializable(with = BinaryDataSerializer::class)
    val endpointId: BinaryData? = null,
)
