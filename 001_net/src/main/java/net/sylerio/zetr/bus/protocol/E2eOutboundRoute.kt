/*
 * Pairs a recipient principal with the key material used to seal messages for it.
 */
package net.sylerio.zetr.bus.protocol

data class E2eOutboundRoute(
    val recipientPrincipalId: PrincipalId,
    val keyMaterial: E2eOutboundKeyMaterial,
)
