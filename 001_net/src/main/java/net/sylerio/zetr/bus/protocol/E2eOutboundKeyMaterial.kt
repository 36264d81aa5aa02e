/*
 * Bundles the shared key with the optional fields that seal accepts, plus a prekey claim expiry
 * time.
 */
package net.sylerio.zetr.bus.protocol

data class E2eOutboundKeyMaterial(
    val sharedKey: BinaryData,
    val senderEphemeralPublic: BinaryData? = null,
    val recipientPrekeyId: BinaryData? = null,
    val recipientPrekeyClaimId: BinaryData? = null,
    val recipientPrekeyClaimExpiresAtMs: Long? = null,
    val wrappedSharedKey: BinaryData? = null,
)
