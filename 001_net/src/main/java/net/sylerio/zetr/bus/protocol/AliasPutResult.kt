/*
 * Serializable reply to an alias put: an accepted flag and an optional reason.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AliasPutResult(
    val accepted: Boolean,
    val reason: String? = null,
)
