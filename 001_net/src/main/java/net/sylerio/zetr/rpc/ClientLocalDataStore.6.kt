package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import net.sylerio.zetr.bus.protocol.BinaryData
import selnero.Contact
import selnero.GroupId
import selnero.GroupMessage

// This part holds the loaders for messages and contacts, the contact upsert,
// and the read-timestamp accessors.
// Members used here but declared elsewhere in the class:
// private suspend fun loadLastReadAtMs(groupId: BinaryData): Long
// private suspend fun <T> save(key: String, serializer: KSerializer<T>, value: T)
// private suspend fun <T> load(key: String, serializer: KSerializer<T>): T?
class ClientLocalDataStore {
    private val mutex = Mutex()

    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts
    private val lastReadFlows = HashMap<GroupId, MutableStateFlow<Long>>()

    suspend fun loadMessages(groupId: BinaryData): List<GroupMessage> {
        // A group with nothing stored yields an empty list.
        return load(messagesKey(groupId), ListSerializer(GroupMessage.serializer())) ?: emptyList()
    }

    suspend fun upsertContacts(contacts: List<Contact>) {
        mutex.withLock {
            // Merged under the mutex so concurrent upserts cannot lose each other's contacts. An
            // incoming contact replaces a stored one with the same principalId and keeps its old
            // position; if the input repeats a principalId, the last one wins.
            val map = loadContacts().associateBy { it.principalId }.toMutableMap()
            contacts.forEach {
                map[it.principalId] = it
            }
            val updated = map.values.toList()
            // Saved before publishing, so observers never see contacts that are not yet stored.
            save("contacts", ListSerializer(Contact.serializer()), updated)
            _contacts.value = updated
        }
    }

    suspend fun loadContacts(): List<Contact> {
        return load("contacts", ListSerializer(Contact.serializer())) ?: listOf()
    }

    suspend fun lastReadAtMsFlow(groupId: BinaryData): StateFlow<Long> = mutex.withLock {
        // One flow per group, cached; storage is read only when the flow is first created.
        lastReadFlows.getOrPut(GroupId(groupId)) {
            MutableStateFlow(loadLastReadAtMs(groupId))
        }
    }

    suspend fun lastReadAtMs(groupId: BinaryData): Long = mutex.withLock {
        loadLastReadAtMs(groupId)
    }

    companion object {
        private fun messagesKey(groupId: BinaryData): String = "msg/" + groupId.toHex()

        private fun lastReadAtKey(groupId: BinaryData): String = "last_read/" + groupId.toHex()
    }

}
