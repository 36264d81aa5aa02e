/*
 * Serializable request carrying the incident id for the diagnostics.resolve command.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticsResolveRequest(
    val incidentId: String,
)
