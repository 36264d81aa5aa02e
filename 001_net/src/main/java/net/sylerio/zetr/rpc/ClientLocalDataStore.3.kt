package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.ListSerializer
import selnero.GroupId
import selnero.GroupMessage

class ClientLocalDataStore {
    private val mutex = Mutex()
    private val messageFlows = hashMapOf<GroupId, MutableStateFlow<List<GroupMessage>>>()
    companion object {
        private fun messagesKey(groupId: GroupId) = "msg/${groupId.id.toHex()}"
        private fun lastReadAtKey(groupId: GroupId) = "last_read/${groupId.id.toHex()}"
    }

    /**
     * Both methods share one mutex, so each group gets one flow.
     */
    suspend fun messagesFlow(groupId: GroupId): StateFlow<List<GroupMessage>> = mutex.withLock {
        messageFlows[groupId]?.let { return@withLock it }
        val initialMessages = loadMessages(groupId)
        val flow = MutableStateFlow(initialMessages)
        messageFlows[groupId] = flow
        flow
    }

    suspend fun appendMessage(message: GroupMessage): Boolean = mutex.withLock {
        yield()
        val current = loadMessages(message.groupId)
        // A repeated messageId returns false and leaves storage and the flow untouched.
        if (current.any { it.messageId == message.messageId }) return@withLock false
        
        val updated = (current + message).sortedBy { it.createdAt }
        yield()
        save(messagesKey(message.groupId), ListSerializer(GroupMessage.serializer()), updated)
        // Only groups already opened through messagesFlow have a flow to update; others are still
        // saved and load the new list on first open.
        messageFlows[message.groupId]?.value = updated
        true
    }
}
