/*
 * Pairs a local message id with its room message summary.
 */
package net.sylerio.zetr.zetr

import selnero.MessageId

internal data class PendingRoomMessage(
    val localId: MessageId,
    val summary: RoomMessageSummary,
)
