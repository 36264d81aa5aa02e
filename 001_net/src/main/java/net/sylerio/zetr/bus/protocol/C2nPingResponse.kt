/*
 * Ping reply in which status and version have defaults, so callers need supply only acceptC2n.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nPingResponse(
    val status: String = "online",
    val acceptC2n: Boolean,
    private val version: String = "1.0.0"
)
