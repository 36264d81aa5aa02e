/*
 * Serializable upload payload in which notes and loginName default to null, so callers may omit
 * them.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
/**
 * Typed diagnostics RPC model.
 */
data class DiagnosticsUploadRequest(
    val platform: String,
    val appVersion: String,
    val log: String,
    val notes: String? = null,
    val loginName: String? = null,
)
