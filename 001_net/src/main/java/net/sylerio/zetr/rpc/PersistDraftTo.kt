package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessage

/**
 * Persist a drafted message and (if failures exist) create its one outbox row
 * inside a single store transaction.
 *
 * Both appends ride the same transaction via the
 * `appendAndLocate(transaction, …)` seam. If the message could not be located
 * nothing is enqueued. Fully-delivered sends (`failedRecipients` empty) write
 * the message only and enqueue nothing.
 */
public suspend fun persistDraftTo(
    store: PersonalSelfStore,
    messageToStore: GroupMessage,
    failedRecipients: List<PrincipalId>,
): Unit = store.transaction {
    val messages = MessagesRepository(store)
    // A null location ends the transaction with nothing enqueued.
    val location = messages.appendAndLocate(this, messageToStore) ?: return@transaction
    if (failedRecipients.isEmpty()) return@transaction
    val outbox = GroupOutboxRepository(store)
    // The row stores the message's page index, and sharing the transaction keeps the message and
    // its outbox row written together.
    outbox.enqueue(this, messageToStore, failedRecipients, location.pageIndex)
}
