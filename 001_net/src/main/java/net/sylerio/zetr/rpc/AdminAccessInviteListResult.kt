/*
 * A serializable reply that wraps the admin access invites for a list request as a list of views.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminAccessInviteListResult(
    val invites: List<AdminAccessInviteView>
)
