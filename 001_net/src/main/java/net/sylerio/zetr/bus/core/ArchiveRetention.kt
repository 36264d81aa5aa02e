/*
 * Serializable retention settings pairing an optional maximum age in milliseconds with a
 * manual-delete-only flag.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveRetention(
    val maxRetentionMs: Long? = null,
    val manualDeleteOnly: Boolean = false
)
