package net.sylerio.zetr.rpc

import kotlinx.serialization.builtins.serializer
import selnero.GroupId

/**
 * Bulk-mark inbound group messages as READ (see
 * MessengerSyncService). Transitions every inbound message whose
 * status is RECEIVED to READ and sends a read receipt per message to
 * the sender. Outbound rows, and everything already beyond RECEIVED,
 * are untouched.
 *
 * Returns true when at least one message actually transitioned.
 */
internal suspend fun MessengerSyncService.markGroupMessagesReadIn(store: PersonalSelfStore, groupId: GroupId): Boolean {
    val messages = MessagesRepository(store)
    // Per-group newest-read marker: the highest createdAt (epoch ms) among
    // messages transitioned to READ in this sweep; 0 when none changed.
    var changed = false
    var newestReadMs = 0L
    // Taken once, so every receipt from this sweep carries the same readAt.
    val now = kotlin.time.Clock.System.now()
    messages.loadAll(groupId).forEach { message ->
        kotlinx.coroutines.yield()
        if (message.senderPrincipalId != context.ownerPrincipalId &&
            message.status == selnero.GroupMessageStatus.RECEIVED
        ) {
            val read = message.copy(status = selnero.GroupMessageStatus.READ)
            // The receipt below is sent whether or not replace succeeded.
            if (messages.replace(read)) {
                changed = true
                // The marker is the max createdAt of changed rows: reads at 1000 and 3000 ms give
                // 3000.
                val ts = message.body.createdAt.toEpochMilliseconds()
                if (ts > newestReadMs) newestReadMs = ts
            }
            // Inside runCatching so a broadcast failure doesn't abort the sweep.
            runCatching {
                sendReadReceipt(
                    recipient = message.senderPrincipalId,
                    messageId = message.messageId,
                    groupId = groupId,
                    readAt = now,
                )
            }
        }
    }
    if (newestReadMs > 0L) {
        val key = readMarkName(groupId)
        // The merge keeps the larger value, so the stored marker never moves back: stored 5000
        // with a sweep at 3000 leaves 5000.
        store.update("zetr.read_marks", key, Long.serializer()) { current: Long? ->
            if (newestReadMs > (current ?: 0L)) newestReadMs else current
        }
        context.localDataStore?.updateLastReadAtMs(groupId, newestReadMs)
    }
    return changed
}
