/*
 * Reconciles one group's stored messages with its saved outbox of queued sends, inside a
 * transaction the caller passes in. It repairs the group's messages, may merge them into a local
 * data store, then walks the owner's own messages. Queued ones missing from the outbox are
 * re-queued, marked sent or marked failed. Sent, delivered or read ones flag any leftover outbox
 * entry. When anything changed, the outbox is rebuilt and saved.
 */
package net.sylerio.zetr.rpc

import kotlinx.coroutines.yield
import selnero.Group
import selnero.GroupMessageStatus
import selnero.MessageId
import selnero.activeParticipantIdsExcluding

/**
 * Returns true when a merge, a status rewrite, a recovered entry or a stale outbox entry was
 * found.
 */
internal suspend fun reconcileGroupChanged(
    transaction: PersonalSelfStore.Transaction,
    store: PersonalSelfStore,
    messagesRepo: MessagesRepository,
    group: Group,
    service: MessengerSyncService,
    localDs: ClientLocalDataStore?,
    nowMs: Long,
): Boolean {
    val outboxRepo = GroupOutboxRepository(store)
    val existingOutbox = outboxRepo.loadQueued(transaction)
    // Lookup by message id, used to skip queued messages the outbox already holds.
    val queuedById = existingOutbox.associateBy { it.message.messageId }
    val repairedEntries = linkedMapOf<MessageId, QueuedGroupMessage>()
    var changed = false

    messagesRepo.repairGroup(transaction, group.groupId)
    // Duplicates are removed so a participant listed twice becomes only one pending recipient.
    val recipients = group.activeParticipantIdsExcluding(service.context.ownerPrincipalId)
        .distinct()

    // Merge the stored messages into the local data store; a failed merge is ignored.
    val allMessages = messagesRepo.loadAll(transaction, group.groupId)
    if (localDs != null) {
        runCatching {
            val mergeCount = localDs.mergeMessages(group.groupId, allMessages)
            // Only a positive merge count counts as a change; zero leaves the flag alone.
            if (mergeCount > 0) {
                service.trace(
                    "reconcile merge-messages group=${group.groupId.toHex().take(8)} changed=$mergeCount total=${allMessages.size}"
                )
                changed = true
            }
        }
    }

    allMessages.forEach { message ->
        yield()
        // Only the owner's own sends can belong in the outbox.
        if (message.senderPrincipalId != service.context.ownerPrincipalId) return@forEach
        when (message.status) {
            GroupMessageStatus.QUEUED -> {
                if (queuedById[message.messageId] != null) return@forEach
                // With no one else in the group there is nothing to send, so the message goes
                // straight to sent without an outbox entry.
                if (recipients.isEmpty()) {
                    val sentCopy = message.copy(status = GroupMessageStatus.SENT)
                    if (messagesRepo.replace(transaction, sentCopy)) {
                        service.trace(
                            "reconcile queued-no-recipients-sent group=${group.groupId.toHex().take(8)} message=${message.messageId.toHex().take(8)}"
                        )
                        changed = true
                    }
                    return@forEach
                }

                val ageMs = nowMs - message.body.createdAt.toEpochMilliseconds()
                // Example: nowMs 100_000 and createdAt 50_000 give age 50_000, so the message is
                // re-queued; createdAt 30_000 gives 70_000 and it fails.
                if (ageMs <= 60_000L) {
                    repairedEntries[message.messageId] = QueuedGroupMessage(
                        message = message,
                        pendingRecipientIds = recipients,
                    )
                    changed = true
                    service.trace(
                        "reconcile queued-recover-outbox group=${group.groupId.toHex().take(8)} message=${message.messageId.toHex().take(8)} recipients=${recipients.size}"
                    )
                } else {
                    val failedCopy = message.copy(status = GroupMessageStatus.FAILED)
                    // The flag is set only if the replace reports success, but the failed entry is
                    // kept for the outbox either way.
                    if (messagesRepo.replace(transaction, failedCopy)) {
                        service.trace(
                            "reconcile queued-stale-failed group=${group.groupId.toHex().take(8)} message=${message.messageId.toHex().take(8)} ageMs=$ageMs"
                        )
                        changed = true
                    }
                    // The failed message stays in the outbox with lastFailureReason so it can be retried.
                    repairedEntries[message.messageId] = QueuedGroupMessage(
                        message = failedCopy,
                        pendingRecipientIds = recipients,
                        lastFailureReason = "Pending send queue was interrupted. Retry to resend.",
                    )
                }
            }

            GroupMessageStatus.SENT,
            GroupMessageStatus.DELIVERED,
            GroupMessageStatus.READ -> {
                // The entry is not removed here; setting the flag lets the filter below drop it.
                if (queuedById.containsKey(message.messageId)) {
                    changed = true
                    service.trace(
                        "reconcile drop-stale-outbox message=${message.messageId.toHex().take(8)} status=${message.status}"
                    )
                }
            }

            // These statuses need no outbox repair.
            GroupMessageStatus.FAILED,
            GroupMessageStatus.RECEIVED,
            GroupMessageStatus.SENDING -> Unit
        }
    }

    // A change from the merge alone also rewrites the outbox.
    if (changed) {
        // An entry whose stored message already left the queue is dropped, whatever status its
        // own copy still holds.
        val kept = existingOutbox.filter { entry ->
            val stored = allMessages.firstOrNull { it.messageId == entry.message.messageId } ?: entry.message
            stored.status !in setOf(
                GroupMessageStatus.SENT,
                GroupMessageStatus.DELIVERED,
                GroupMessageStatus.READ,
            )
        }
        // Existing entries win over recovered ones with the same id, and the result is ordered
        // oldest first by creation time.
        val merged = (kept + repairedEntries.values.filter { recovered ->
            existingOutbox.none { it.message.messageId == recovered.message.messageId }
        }).sortedBy { it.message.body.createdAt }
        outboxRepo.saveQueued(transaction, merged)
    }
    return changed
}
