package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

// ---------- Diagnostics types ----------

/**
 * Stored metadata for a diagnostics incident record.
 */
@Serializable
data class DiagnosticsIncidentRecord(
    val incidentId: String,
    /** Hex-encoded principal. */
    val principalHex: String,
    val uploadedAtSec: Long,
    val platform: String,
    val appVersion: String,
    val sizeBytes: Long,
    val notes: String? = null,
    val resolved: Boolean = false,
    /**
     * Optional human-readable login name.
     */
    val loginName: String? = null,

    /** Raw text of the uploaded log. */
    val log: String = ""
)
