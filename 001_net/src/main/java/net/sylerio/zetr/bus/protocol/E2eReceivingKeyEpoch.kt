/*
 * Serializable record pairing one device's public DH key and epoch id with its owner, millisecond
 * timestamps and the owner's signature.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Version defaults to 2, and the routing principal and both end times default to null, so callers
 * may omit them.
 */
@Serializable
data class E2eReceivingKeyEpoch(
    @Unsigned
    val version: Int = 2,
    val ownerPrincipalId: PrincipalId,
    val deviceId: String,
    val routingPrincipalId: PrincipalId? = null,
    @Serializable(BinaryDataSerializer::class)
    val epochId: BinaryData,
    @Serializable(BinaryDataSerializer::class)
    val publicDhKey: BinaryData,
    val createdAtMs: Long,
    val usableFromMs: Long,
    val usableUntilMs: Long? = null,
    val decryptUntilMs: Long? = null,
    @Serializable(BinaryDataSerializer::class)
    val ownerSignature: BinaryData,
)
