/*
 * Serializable payload with one required code string; decoding fails if code is absent.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminAccessInviteRedeemRequest(
    val code: String,
)
