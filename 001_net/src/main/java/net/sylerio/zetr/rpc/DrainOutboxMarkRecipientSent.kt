/*
 * Transaction step run after one recipient of a group message has been sent to. It records that
 * recipient as sent in the outbox and, on the last recipient only, promotes the message to SENT,
 * all within the caller's transaction.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessage
import selnero.GroupMessageStatus

internal class DrainOutboxMarkRecipientSent(
    private val outbox: GroupOutboxRepository,
    private val message: GroupMessage,
    private val recipient: BinaryData,
    private val isLastRecipient: Boolean,
    private val service: MessengerSyncService,
    private val messages: MessagesRepository,
    private val currentEntry: QueuedGroupMessage,
) : suspend (PersonalSelfStore.Transaction) -> Unit {
    override suspend operator fun invoke(tx: PersonalSelfStore.Transaction) {
        outbox.markRecipientSent(tx, message.messageId, PrincipalId(recipient))
        // For earlier recipients the message status stays as it is. The promotion's result is
        // discarded because this step returns Unit.
        if (isLastRecipient) {
            service.promoteOutgoingMessageStatus(
                tx,
                messages,
                message.groupId,
                message.messageId,
                GroupMessageStatus.SENT,
                currentEntry.messagePageIndex,
            )
        }
    }
}
