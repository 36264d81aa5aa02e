/*
 * Retries one message by passing its group and message ids to the supplied callback.
 */
package net.sylerio.zetr.zetr

import selnero.GroupId
import selnero.MessageId

internal class RetryMessageAction(
    private val onRetryMessage: suspend (GroupId, MessageId) -> Unit,
    private val group: GroupSummary,
    private val message: RoomMessageSummary,
) {
    suspend operator fun invoke() {
        onRetryMessage(group.id, message.id)
    }
}
