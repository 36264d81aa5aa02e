/*
 * Serializable result holding an ordered list of AdminAccessHistoryItem entries, which may be
 * empty.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AdminAccessHistoryGetResult(
    val entries: List<AdminAccessHistoryItem>,
)
