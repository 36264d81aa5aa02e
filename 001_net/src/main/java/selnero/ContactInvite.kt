package selnero

import kotlinx.serialization.Serializable

/**
 * Binary-packed invite code/URL carried via QR or an invite link
 * (`https://invite.example/invite?c=<base64url>`).
 *
 * NOT a [ZePackage]: it is serialized on its own with its default serial name.
 *
 * [serverCode] is an optional routing hint carried as a string.
 */
@Serializable
data class ContactInvite(
    val payload: InvitePayload,
    val serverCode: String? = null,
)
