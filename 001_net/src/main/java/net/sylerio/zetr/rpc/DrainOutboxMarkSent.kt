/*
 * Transaction step that marks the outbox entry sent and promotes the message status to SENT in the
 * same transaction. It returns the promotion's Boolean result to the caller.
 */
package net.sylerio.zetr.rpc

import selnero.GroupMessage
import selnero.GroupMessageStatus

internal class DrainOutboxMarkSent(
    private val outbox: GroupOutboxRepository,
    private val message: GroupMessage,
    private val service: MessengerSyncService,
    private val messages: MessagesRepository,
    private val currentEntry: QueuedGroupMessage,
) : suspend (PersonalSelfStore.Transaction) -> Boolean {
    override suspend operator fun invoke(tx: PersonalSelfStore.Transaction): Boolean {
        outbox.markSent(tx, message.messageId)
        // Unlike the per-recipient step, this promotes unconditionally, covering the entry as a
        // whole.
        return service.promoteOutgoingMessageStatus(
            tx, messages, message.groupId, message.messageId, GroupMessageStatus.SENT, currentEntry.messagePageIndex
        )
    }
}
