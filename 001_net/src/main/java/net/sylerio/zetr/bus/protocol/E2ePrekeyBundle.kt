/*
 * Serializable record holding an owner's signed prekey identifier, public key bytes, millisecond
 * timestamps and owner signature.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Version defaults to 1, and routing principal and expiry default to null, so constructors may
 * omit them.
 */
@Serializable
data class E2ePrekeyBundle(
    @Unsigned val version: Int = 1,
    val ownerPrincipalId: PrincipalId,
    val routingPrincipalId: PrincipalId? = null,
    val signedPrekeyId: BinaryData,
    val signedPrekeyPublic: BinaryData,
    val updatedAtMs: Long,
    val expiresAtMs: Long? = null,
    val ownerSignature: BinaryData,
)
