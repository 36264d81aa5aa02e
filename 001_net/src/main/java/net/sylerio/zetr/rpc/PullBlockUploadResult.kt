/*
 * Upload outcome: an acceptance flag plus an optional reason that defaults to null when omitted.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class PullBlockUploadResult(val accepted: Boolean, val reason: String? = null)
