/*
 * Defines a serializable record of a prekey bundle's version, owner, optional routing principal,
 * signed prekey, and millisecond timestamps.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Both routingPrincipalId and expiresAtMs may be null, so a bundle can omit them.
 */
@Serializable
internal data class E2ePrekeyBundleSignable(
    @Unsigned val version: Int,
    val ownerPrincipalId: PrincipalId,
    val routingPrincipalId: PrincipalId?,
    val signedPrekeyId: BinaryData,
    val signedPrekeyPublic: BinaryData,
    val updatedAtMs: Long,
    val expiresAtMs: Long?,
)
