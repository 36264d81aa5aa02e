/*
 * Serializable upload reply: an accepted flag plus an optional reason, null by default.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
public data class AttachmentChunkUploadResult(
    val accepted: Boolean,
    val reason: String? = null,
)
