/*
 * Appends an outgoing message and queues it in the group outbox, both in the same transaction.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId

import selnero.GroupMessage

internal class OutgoingMessageTransaction(
    private val store: PersonalSelfStore,
    private val message: GroupMessage,
    private val recipients: List<PrincipalId>,
) : suspend (PersonalSelfStore.Transaction) -> Unit {
    override suspend operator fun invoke(transaction: PersonalSelfStore.Transaction) {
        val messages = MessagesRepository(store)
        // A null location stops here and nothing is queued; otherwise the stored message's page
        // index goes to the outbox.
        val location = messages.appendAndLocate(transaction, message) ?: return
        // An empty recipient list stores the message without an outbox entry.
        if (recipients.isNotEmpty()) {
            val outbox = GroupOutboxRepository(store)
            outbox.enqueue(transaction, message, recipients, location.pageIndex)
        }
    }
}
