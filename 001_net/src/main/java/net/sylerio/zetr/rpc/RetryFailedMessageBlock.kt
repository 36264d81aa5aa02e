/*
 * Requeues a message inside a transaction: it finds the message's page, checks that the owner sent
 * it, lets the outbox prepare a retry, then writes back a copy marked queued.
 */
package net.sylerio.zetr.rpc

import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId

internal class RetryFailedMessageBlock(
    private val store: PersonalSelfStore,
    private val groupId: GroupId,
    private val messageId: MessageId,
    private val service: MessengerSyncService,
) : suspend (PersonalSelfStore.Transaction) -> GroupMessage? {
    override suspend fun invoke(transaction: PersonalSelfStore.Transaction): GroupMessage? {
        val messages = MessagesRepository(store)
        val outbox = GroupOutboxRepository(store)
        // The page index found here is reused so that the lookup and the later replace touch the
        // same page.
        val location = messages.findMessageLocation(transaction, groupId, messageId) ?: return null
        val message = messages.findMessage(transaction, groupId, messageId, location.pageIndex) ?: return null
        // Only the owner's own messages can be retried
        if (message.senderPrincipalId != service.context.ownerPrincipalId) {
            return null
        }
        // A false result stops the retry before the stored status changes.
        if (!outbox.prepareRetry(transaction, message)) {
            return null
        }
        val retried = message.copy(status = GroupMessageStatus.QUEUED)
        messages.replace(transaction, retried, location.pageIndex)
        return retried
    }
}
