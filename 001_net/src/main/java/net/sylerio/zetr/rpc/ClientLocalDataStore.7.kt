package net.sylerio.zetr.rpc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import net.sylerio.zetr.bus.protocol.BinaryData
import selnero.GroupId

class ClientLocalDataStore(
    private val raw: LocalStore,
    private val scope: CoroutineScope,
) {
    companion object {
        /**
         * Keys embed the group id as hex, so each group gets its own stored entries.
         */
        private val messagesKey = { groupId: BinaryData -> "msg/${groupId.toHex()}" }
        private val lastReadAtKey = { groupId: BinaryData -> "last_read/${groupId.toHex()}" }
    }

    private val mutex = Mutex()
    private val lastReadFlows = HashMap<GroupId, MutableStateFlow<Long>>()

    suspend fun updateLastReadAtMs(groupId: BinaryData, atMs: Long): Unit = mutex.withLock {
        val current = loadLastReadAtMs(groupId)
        // Only move the read mark forward; older timestamps are ignored.
        if (atMs > current) {
            save(lastReadAtKey(groupId), Long.serializer(), atMs)
            // Only a flow that is already registered gets updated; none is created here.
            lastReadFlows[GroupId(groupId)]?.value = atMs
        }
    }

    private suspend fun loadLastReadAtMs(groupId: BinaryData): Long {
        // A missing mark reads as 0, so the first positive timestamp always moves it forward.
        return load(lastReadAtKey(groupId), Long.serializer()) ?: 0L
    }

    suspend fun getPendingGroupSyncs(): List<GroupId> {
        return load("pending_sync", ListSerializer(GroupId.serializer())) ?: emptyList()
    }

    suspend fun clearPendingSync(groupId: BinaryData) = mutex.withLock {
        // The whole list is read, edited and rewritten; holding the mutex keeps concurrent edits
        // from losing entries.
        val pending = getPendingGroupSyncs().toMutableList()
        if (pending.remove(GroupId(groupId))) {
            save("pending_sync", ListSerializer(GroupId.serializer()), pending)
        }
    }

    // The caller is expected to hold [mutex].
    private suspend fun markPendingSyncUnlocked(groupId: BinaryData) {
        val pending = getPendingGroupSyncs().toMutableList()
        // A group is listed at most once; marking it again skips the write.
        if (pending.contains(GroupId(groupId))) return
        pending.add(GroupId(groupId))
        save("pending_sync", ListSerializer(GroupId.serializer()), pending)
    }

    suspend fun close() {
        scope.cancel()
        raw.close()
    }
}
