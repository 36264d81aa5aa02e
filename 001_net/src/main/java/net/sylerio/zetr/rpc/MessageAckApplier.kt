/*
 * Applies a delivery ack inside a store transaction. It marks the acked message DELIVERED in the
 * repository and in the optional local data store, and returns whether the ack could be applied.
 */
package net.sylerio.zetr.rpc

import selnero.GroupId
import selnero.GroupMessageStatus
import selnero.MessageAck

internal class MessageAckApplier(
    private val messages: MessagesRepository,
    private val resolvedGroupId: GroupId,
    private val ack: MessageAck,
    private val service: MessengerSyncService,
) : suspend (PersonalSelfStore.Transaction) -> Boolean {
    override suspend operator fun invoke(transaction: PersonalSelfStore.Transaction): Boolean {
        // The message is not persisted yet: report the ack as not applied.
        val existing = messages.findMessage(transaction, resolvedGroupId, ack.messageId) ?: run {
            // Only the first 8 hex characters of the message and group ids are logged.
            service.trace("ack defer message=${ack.messageId.toHex().take(8)} group=${resolvedGroupId.toHex().take(8)} not-yet-persisted")
            return false
        }
        // The result of this promotion is ignored: once the message exists, the ack counts as
        // applied.
        service.promoteOutgoingMessageStatus(
            transaction,
            messages,
            resolvedGroupId,
            ack.messageId,
            GroupMessageStatus.DELIVERED,
        )
        // If localDataStore is null, this update is skipped and the method still returns true.
        service.context.localDataStore?.promoteMessageStatus(
            resolvedGroupId,
            ack.messageId,
            GroupMessageStatus.DELIVERED,
        )
        return true
    }
}
