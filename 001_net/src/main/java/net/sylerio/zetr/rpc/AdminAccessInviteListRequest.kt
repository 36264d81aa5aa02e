/*
 * A serializable request for the admin access invite list, whose includeInactive flag defaults to
 * false when omitted.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminAccessInviteListRequest(
    val includeInactive: Boolean = false
)
