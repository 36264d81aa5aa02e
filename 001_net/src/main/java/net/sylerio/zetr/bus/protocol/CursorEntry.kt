/*
 * Pairs a producer identifier with a sequence number in one serializable record.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CursorEntry(
    val producerId: ProducerId,
    val seq: Long
)
