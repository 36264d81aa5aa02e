/*
 * Serializable message that wraps a list of AuthzDigestEntry values in its entries field.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AuthzDigestResponse(
    val entries: List<AuthzDigestEntry>
)
