package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.ListSerializer
import selnero.GroupId
import selnero.GroupMessage
import selnero.MessageId

class ClientLocalDataStore {
    private val mutex = Mutex()
    private val messageFlows = hashMapOf<GroupId, MutableStateFlow<List<GroupMessage>>>()

    private companion object {
        private fun messagesKey(groupId: GroupId): String =
            "msg/${groupId.id.toHex()}"

        private fun lastReadAtKey(groupId: GroupId): String =
            "last_read/${groupId.id.toHex()}"
    }
/**
 * Merges messages into the group's stored list, replacing stored messages with the same id.
 *
 * Returns the number of messages that were new or differed from the stored ones.
 */
    suspend fun mergeMessages(
        groupId: GroupId,
        messages: List<GroupMessage>,
    ): Int = mutex.withLock {
        if (messages.isEmpty()) return@withLock 0
        yield()

        val current = loadMessages(groupId)
        // If the input repeats an id, the later copy wins, and each differing copy adds to the
        // count.
        val merged = current.associateByTo(LinkedHashMap()) { it.messageId }
        var added = 0
        for (message in messages) {
            // An identical copy is neither counted nor saved, so resending unchanged messages
            // returns 0.
            if (merged[message.messageId] != message) {
                merged[message.messageId] = message
                added++
            }
        }
        if (added == 0) return@withLock 0

        // Messages without a server time sort after all timed ones; the stable sort keeps the
        // map's order for ties.
        val updated = merged.values.sortedBy { it.serverTime ?: Long.MAX_VALUE }
        yield()
        save(messagesKey(groupId), ListSerializer(GroupMessage.serializer()), updated)
        // Only an existing flow is updated; none is created here.
        messageFlows[groupId]?.value = updated
        added
    }
/**
 * Deletes a message from local storage.
 *
 * Returns true if the message was found and removed.
 */
    suspend fun deleteMessage(
        groupId: GroupId,
        messageId: MessageId,
    ): Boolean = mutex.withLock {
        yield()
        val current = loadMessages(groupId)
        val updated = current.filterNot { it.messageId == messageId }
        // An unchanged size means the id was absent, so nothing is written.
        if (updated.size == current.size) return@withLock false

        yield()
        save(messagesKey(groupId), ListSerializer(GroupMessage.serializer()), updated)
        messageFlows[groupId]?.value = updated
        true
    }
}
