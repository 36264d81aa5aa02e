package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId

class ClientLocalDataStore(private val storage: LocalStorage) {
    /**
     * Serializes each load-modify-save of a group's list so concurrent updates cannot drop each
     * other's change.
     */
    private val mutex = Mutex()

    // Per-group message flows, updated whenever the stored list changes
    private val messageFlows = HashMap<GroupId, MutableStateFlow<List<GroupMessage>>>()

    /**
     * Replaces the matching message in place; an unknown messageId returns false and is never
     * inserted.
     */
    suspend fun updateMessage(message: GroupMessage): Boolean = mutex.withLock {
        yield()
        val current = loadMessages(message.groupId)
        val index = current.indexOfFirst { it.messageId == message.messageId }
        if (index < 0) return false
        
        val newList = current.toMutableList()
        newList[index] = message
        yield()
        val key = messagesKey(message.groupId)
        save(key, ListSerializer(GroupMessage.serializer()), newList)
        // Emitted only after saving, and only to a flow that already exists for this group.
        messageFlows[message.groupId]?.value = newList
        return true
    }

    /**
     * Returns true only if the stored status is strictly lower than newStatus; otherwise nothing
     * is saved.
     */
    suspend fun promoteMessageStatus(groupId: GroupId, messageId: MessageId, newStatus: GroupMessageStatus): Boolean = mutex.withLock {
        yield()
        val current = loadMessages(groupId)
        val index = current.indexOfFirst { it.messageId == messageId }
        if (index < 0) return false

        val existing = current[index]
        // Status only moves forward, never back
        if (existing.status < newStatus) {
            val updated = existing.copy(status = newStatus)
            val newList = current.toMutableList()
            newList[index] = updated
            yield()
            val key = messagesKey(groupId)
            save(key, ListSerializer(GroupMessage.serializer()), newList)
            messageFlows[groupId]?.value = newList
            return true
        }
        return false
    }

    private suspend fun <T> save(key: String, serializer: KSerializer<T>, value: T) {
        val data = bossDefaultSerializer.encodeToByteArray(serializer, value)
        storage.put(key, data)
    }

    companion object {
        private fun messagesKey(groupId: GroupId) = "msg/${groupId.id.toHex()}"
        private fun lastReadAtKey(groupId: GroupId) = "last_read/${groupId.id.toHex()}"
    }
}
