package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Both byte fields go through BinaryDataSerializer; the class is private, so only this file can
 * use it.
 */
@Serializable
private data class C2nMaskedHello(
    @Serializable(with = BinaryDataSerializer::class)
    val maskNonce: BinaryData,
    @Serializable(with = BinaryDataSerializer::class)
    val maskedPayload: BinaryData,
)
