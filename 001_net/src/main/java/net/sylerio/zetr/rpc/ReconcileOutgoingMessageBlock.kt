/*
 * Recovers an outgoing group message inside a store transaction: it repairs the group, looks up
 * the stored copy by id, and puts a still-queued copy back in the outbox once for the given
 * recipients.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus

internal class ReconcileOutgoingMessageBlock(
    private val store: PersonalSelfStore,
    private val groupId: GroupId,
    private val message: GroupMessage,
    private val recipients: List<PrincipalId>,
    private val service: MessengerSyncService,
) : suspend (PersonalSelfStore.Transaction) -> GroupMessage? {
    override suspend fun invoke(transaction: PersonalSelfStore.Transaction): GroupMessage? {
        val messages = MessagesRepository(store)
        messages.repairGroup(transaction, groupId)
        // A missing message yields null, so nothing is queued or traced.
        val stored = messages.findMessage(transaction, groupId, message.messageId) ?: return null
        if (stored.status == GroupMessageStatus.QUEUED && recipients.isNotEmpty()) {
            val outbox = GroupOutboxRepository(store)
            // Matching queued entries by message id keeps a repeated recovery from enqueuing the
            // same message twice.
            val alreadyQueued = outbox.loadQueued(transaction).any { it.message.messageId == stored.messageId }
            if (!alreadyQueued) {
                outbox.enqueue(transaction, stored, recipients, null)
            }
        }
        service.trace("append-outgoing recovered group=${groupId.toHex().take(8)} message=${stored.messageId.toHex().take(8)} status=${stored.status}")
        return stored
    }
}
