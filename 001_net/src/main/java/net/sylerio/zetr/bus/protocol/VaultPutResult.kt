/*
 * Serializable outcome: an accepted flag and an optional reason, null by default.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class VaultPutResult(
    val accepted: Boolean,
    val reason: String? = null,
)
