/*
 * Serializable reply to diagnostics.resolve, reporting only whether resolving succeeded.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticsResolveResult(
    val success: Boolean,
)
