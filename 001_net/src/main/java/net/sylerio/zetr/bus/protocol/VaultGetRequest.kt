/*
 * Serializable request naming a login and realm, with an access proof and request nonce carried as
 * BinaryData.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VaultGetRequest(
    val login: String,
    val realm: String,
    @Serializable(with = BinaryDataSerializer::class)
    val accessProof: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val requestNonce: BinaryData,
)
