package net.sylerio.zetr.rpc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import net.sylerio.zetr.bus.protocol.BinaryData
import selnero.Contact
import selnero.Group
import selnero.GroupId
import selnero.GroupMessage

class ClientLocalDataStore(
    private val raw: LocalStore,
    private val principalId: BinaryData,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    companion object {
        // Storage key of the message list of a group.
        private fun messagesKey(groupId: BinaryData): String = "msg/" + groupId.toHex()

        // Storage key of the last-read timestamp of a group.
        private fun lastReadAtKey(groupId: BinaryData): String = "last_read/" + groupId.toHex()
    }

    private val mutex = Mutex()
    private val schemaMutex = Mutex()
    private var schemaReady = false
    private val messageFlows = HashMap<GroupId, MutableStateFlow<List<GroupMessage>>>()

    private val _groups = MutableStateFlow<List<selnero.Group>>(emptyList())
    val groups: StateFlow<List<selnero.Group>> = _groups.asStateFlow()

    init {
        // Loading is asynchronous, so groups and contacts read as empty until it completes.
        scope.launch {
            reloadFromDisk()
        }
    }

    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts.asStateFlow()

    private val lastReadFlows = HashMap<GroupId, MutableStateFlow<Long>>()

    /**
     * Holds mutex so a reload cannot interleave with upsertGroup and overwrite a just-saved list.
     */
    suspend fun reloadFromDisk() = mutex.withLock {
        _groups.value = repairDirectPeerDisplayNameHints(loadGroups())
        _contacts.value = loadContacts()
    }

    suspend fun upsertGroup(group: Group) = mutex.withLock {
        val updated = buildMergedGroups(group)
        // Persist first, then publish, so subscribers of groups never see a list that failed to
        // save; a throwing save leaves the flow unchanged.
        save("groups", ListSerializer(Group.serializer()), updated)
        _groups.value = updated
        // Runs while mutex is still held, in the same critical section as the save.
        markPendingSyncUnlocked(group.groupId)
    }

}
