/*
 * Serializable signature trailer: scheme id, binary signer id and signature (via
 * BinaryDataSerializer), and an optional key id.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthTrailer(
    val schemeId: String,
    @Serializable(with = BinaryDataSerializer::class) val signerId: BinaryData,
    @Serializable(with = BinaryDataSerializer::class) val signature: BinaryData,
    val keyId: String? = null,
)
