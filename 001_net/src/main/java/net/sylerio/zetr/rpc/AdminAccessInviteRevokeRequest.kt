package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminAccessInviteRevokeRequest(
    val code: String? = null,
    val codeFingerprint: String? = null,
) {
    /**
     * Names no invite: both fields stay null unless filled by deserialization.
     */
    constructor() : this(null, null)
}
