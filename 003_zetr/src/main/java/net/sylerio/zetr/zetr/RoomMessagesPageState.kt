/*
 * Holds a page of room messages; the oldest id defaults to the first message's, null if empty.
 */
package net.sylerio.zetr.zetr

import selnero.MessageId

internal data class RoomMessagesPageState(
    val messages: List<RoomMessageSummary>,
    val totalCount: Int,
    val hasOlderMessages: Boolean,
    val oldestLoadedMessageId: MessageId? = messages.firstOrNull()?.id,
)
