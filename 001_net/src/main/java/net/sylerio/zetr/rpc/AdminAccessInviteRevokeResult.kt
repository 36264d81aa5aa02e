/*
 * Serializable result pairing a changed flag with an invite view; both fields are required.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminAccessInviteRevokeResult(
    val changed: Boolean,
    val invite: AdminAccessInviteView,
)
