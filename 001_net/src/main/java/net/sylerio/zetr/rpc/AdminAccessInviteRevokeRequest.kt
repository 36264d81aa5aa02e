package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminAccessInviteRevokeRequest private constructor(
    val code: String? = null,
    val codeFingerprint: String? = null,
) {
    /**
     * Only public constructor: both fields stay null unless filled by deserialization.
     */
    constructor() : this(null, null)
}
