package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Both byte fields go through BinaryDataSerializer; the client masks its hello with it and the
 * node its reply.
 */
@Serializable
data class C2nMaskedHello(
    @Serializable(with = BinaryDataSerializer::class)
    val maskNonce: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val maskedPayload: BinaryData,
)
