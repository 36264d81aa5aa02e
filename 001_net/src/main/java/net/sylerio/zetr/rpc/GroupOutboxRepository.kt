/*
 * Keeps outgoing group messages queued with the recipients still awaiting delivery. Each mutating
 * method reads the list through a transaction, edits the entry whose message id matches, saves
 * only when a match was found, and returns whether it did. An entry leaves the queue when markSent
 * drops it or when markRecipientSent removes its last pending recipient.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.ListSerializer
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId

/**
 * Every load and save uses this serializer, so the stored list is read and written in the same
 * format.
 */
private val GROUP_OUTBOX_SERIALIZER = ListSerializer(QueuedGroupMessage.serializer())

/**
 * The whole outbox is one list stored under "selnero"/"group_outbox", so every change loads,
 * rewrites and saves the complete list.
 */
class GroupOutboxRepository(
    private val store: PersonalSelfStore,
) {
    // A failed or missing load is treated as an empty outbox.
    suspend fun loadQueued(): List<QueuedGroupMessage> {
        return runCatching {
            store.load<List<QueuedGroupMessage>>(
                namespace = "selnero",
                name = "group_outbox",
                serializer = GROUP_OUTBOX_SERIALIZER
            )
        }.getOrNull().orEmpty()
    }

    // Same empty-on-failure rule as loadQueued(), but reads through the given transaction, which
    // every mutating method below also saves through.
    suspend fun loadQueued(transaction: PersonalSelfStore.Transaction): List<QueuedGroupMessage> {
        return runCatching {
            transaction.load<List<QueuedGroupMessage>>(
                namespace = "selnero",
                name = "group_outbox",
                serializer = GROUP_OUTBOX_SERIALIZER
            )
        }.getOrNull().orEmpty()
    }

    suspend fun saveQueued(transaction: PersonalSelfStore.Transaction, entries: List<QueuedGroupMessage>) {
        transaction.save(
            "selnero",
            "group_outbox",
            entries,
            GROUP_OUTBOX_SERIALIZER
        )
    }

    suspend fun saveQueued(entries: List<QueuedGroupMessage>) {
        store.save(
            namespace = "selnero",
            name = "group_outbox",
            value = entries,
            serializer = GROUP_OUTBOX_SERIALIZER
        )
    }

    suspend fun enqueue(
        transaction: PersonalSelfStore.Transaction,
        message: GroupMessage,
        pendingRecipientIds: List<PrincipalId>,
        messagePageIndex: Long?,
    ) {
        // Keying by message id makes enqueue an upsert: with A and B queued, enqueuing A again
        // replaces A's entry and still leaves two entries, stored ordered by queuedAtMs.
        val queued = loadQueued(transaction).associateBy { it.message.messageId }.toMutableMap()
        queued[message.messageId] = QueuedGroupMessage(
            message = message,
            pendingRecipientIds = pendingRecipientIds.distinct(),
            messagePageIndex = messagePageIndex
        )
        saveQueued(transaction, queued.values.sortedBy { it.queuedAtMs })
    }

    suspend fun prepareRetry(transaction: PersonalSelfStore.Transaction, message: GroupMessage): Boolean {
        var changed = false
        val updated = loadQueued(transaction).map { entry ->
            if (entry.message.messageId != message.messageId) return@map entry
            changed = true
            // The stored message is replaced by the caller's copy with status QUEUED, while the
            // entry's other fields are kept.
            entry.copy(message = message.copy(status = GroupMessageStatus.QUEUED))
        }
        if (changed) saveQueued(transaction, updated)
        return changed
    }

    suspend fun markSent(transaction: PersonalSelfStore.Transaction, messageId: MessageId): Boolean {
        val current = loadQueued(transaction)
        val updated = current.filterNot { it.message.messageId == messageId }
        // A drop in size shows the id was present; otherwise nothing is written and false is
        // returned.
        if (updated.size != current.size) saveQueued(transaction, updated)
        return updated.size != current.size
    }

    suspend fun updateFailure(
        transaction: PersonalSelfStore.Transaction,
        messageId: MessageId,
        failureReason: String?,
        attemptedAtMs: Long,
    ): Boolean {
        var changed = false
        val updated = loadQueued(transaction).map { entry ->
            if (entry.message.messageId != messageId) return@map entry
            changed = true
            // Each failure bumps retryCount by one, so 2 becomes 3, and overwrites the last
            // attempt time and reason, even with a null reason.
            entry.copy(
                message = entry.message.copy(status = GroupMessageStatus.FAILED),
                retryCount = entry.retryCount + 1,
                lastAttemptAtMs = attemptedAtMs,
                lastFailureReason = failureReason,
            )
        }
        if (changed) saveQueued(transaction, updated)
        return changed
    }

    suspend fun markRecipientSent(
        transaction: PersonalSelfStore.Transaction,
        messageId: MessageId,
        recipientId: PrincipalId,
    ): Boolean {
        var changed = false
        val updated = loadQueued(transaction).mapNotNull { entry ->
            if (entry.message.messageId != messageId) return@mapNotNull entry
            // The id match alone sets changed, so a recipient absent from the pending list still
            // causes a save and a true result.
            changed = true
            val remaining = entry.pendingRecipientIds.filterNot { it == recipientId }
            // With p1 and p2 pending, marking p1 leaves p2; marking p2 then empties the list, and
            // the entry is dropped from the queue.
            if (remaining.isEmpty()) null else entry.copy(pendingRecipientIds = remaining)
        }
        if (changed) saveQueued(transaction, updated)
        return changed
    }
}
