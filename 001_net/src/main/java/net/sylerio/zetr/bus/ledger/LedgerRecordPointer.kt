/*
 * Locates a ledger record by segment and offset; segmentId defaults to 0.
 */
package net.sylerio.zetr.bus.ledger

import kotlinx.serialization.Serializable

@Serializable
data class LedgerRecordPointer(
    val segmentId: Long = 0L,
    val offset: Long,
)
