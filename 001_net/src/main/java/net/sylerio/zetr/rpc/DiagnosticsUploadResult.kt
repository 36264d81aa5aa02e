/*
 * Serializable pair of an incident id string and an expiry in seconds.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticsUploadResult(
    val incidentId: String,
    val expiresAtSec: Long
)
