/*
 * Serializable record of a key id, shared key bytes and generation second; inboundRetainUntilSec
 * is nullable and defaults to null.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class E2eSessionSharedKey(
    @Serializable(BinaryDataSerializer::class)
    val keyId: BinaryData,
    @Serializable(BinaryDataSerializer::class)
    val sharedKey: BinaryData,
    val generatedAtSec: Long,
    val inboundRetainUntilSec: Long? = null,
)
