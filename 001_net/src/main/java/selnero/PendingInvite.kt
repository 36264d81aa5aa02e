/*
 * Serializable invite record holding a local name, server code and millisecond timestamps.
 */
package selnero

import kotlinx.serialization.Serializable

@Serializable
data class PendingInvite(
    val localName: String,
    val serverCode: String,
    val createdAtMs: Long,
    val expiresAtMs: Long,
)
