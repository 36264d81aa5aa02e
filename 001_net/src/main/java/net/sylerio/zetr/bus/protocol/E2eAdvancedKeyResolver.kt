package net.sylerio.zetr.bus.protocol

/**
 * A key resolver that can also hand out outbound handshake material and derive a shared key from
 * an inbound handshake.
 */
interface E2eAdvancedKeyResolver : E2eSharedKeyResolver {
    /** Key material for sending to [remote], or null when none is available. */
    suspend fun resolveForOutbound(remote: BinaryData): E2eOutboundKeyMaterial?

    /** The shared key an inbound handshake from [sender] was made with, or null. */
    suspend fun resolveForInboundHandshake(
        sender: BinaryData,
        senderEphemeralPublic: BinaryData,
        recipientPrekeyId: BinaryData,
        recipientPrekeyClaimId: BinaryData?,
        wrappedSharedKey: BinaryData?,
    ): BinaryData?
}
