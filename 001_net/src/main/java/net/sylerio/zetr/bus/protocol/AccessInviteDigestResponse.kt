/*
 * Serializable reply that wraps a list of AccessInviteDigestEntry values, which may be empty.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AccessInviteDigestResponse(
    val entries: List<AccessInviteDigestEntry>,
)
