package net.sylerio.zetr.rpc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.yield
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.trace.ZetrTrace
import selnero.Contact
import selnero.Group
import selnero.GroupId
import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId
import selnero.directPeerDisplayNameHint
import selnero.isDirectRoom
import selnero.senderDisplayNameFromMetadata
import selnero.withDirectPeerDisplayNameHint
import kotlin.coroutines.cancellation.CancellationException

/**
 * Client-side persistent store of groups and their messages.
 */
class ClientLocalDataStore(
    private val raw: LocalStore,
    private val principalId: BinaryData,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    companion object {
        private const val SCHEMA_VERSION_KEY = "schema_version"
        private const val LOCAL_STORE_SCHEMA_VERSION = 1

        // Storage key of the message list of a group. Keys embed the group id as hex, so each
        // group gets its own stored entries.
        private fun messagesKey(groupId: GroupId): String = "msg/" + groupId.value.toHex()

        // Storage key of the last-read timestamp of a group. Distinct prefixes keep message and
        // last-read keys for one group apart.
        private fun lastReadAtKey(groupId: GroupId): String = "last_read/" + groupId.value.toHex()
    }

    /**
     * Serializes each load-modify-save of a group's list so concurrent updates cannot drop each
     * other's change.
     */
    private val mutex = Mutex()
    private val schemaMutex = Mutex()
    private var schemaReady = false
    // Per-group message flows, updated whenever the stored list changes
    private val messageFlows = HashMap<GroupId, MutableStateFlow<List<GroupMessage>>>()

    private val _groups = MutableStateFlow<List<selnero.Group>>(emptyList())
    val groups: StateFlow<List<selnero.Group>> = _groups.asStateFlow()

    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts.asStateFlow()

    private val lastReadFlows = HashMap<GroupId, MutableStateFlow<Long>>()

    init {
        // Loading is asynchronous, so groups and contacts read as empty until it completes.
        // Launched after all properties above are initialized, since the load reads them.
        scope.launch {
            reloadFromDisk()
        }
    }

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

    /**
     * Upserts a group from a server-provided snapshot, replacing any stored group with the same ID.
     * A direct peer display name hint known from the stored entry is carried over to the new one.
     * The updated list is persisted and published to [groups].
     */
    suspend fun upsertGroupFromServer(group: Group) = mutex.withLock {
        // Holding the mutex keeps this load, merge and save from interleaving with another upsert.
        val existing = loadGroups().find { it.groupId == group.groupId }
        val updated = buildMergedGroups(group.withLocalDirectPeerDisplayNameHintFrom(existing))
        save("groups", ListSerializer(Group.serializer()), updated)
        _groups.value = updated
    }

    private suspend fun buildMergedGroups(group: Group): List<Group> {
        // A linked map keeps the stored order, so a replaced ID stays in its old position and a
        // new ID is appended at the end.
        val groups = loadGroups().associateByTo(linkedMapOf()) { it.groupId }
        groups[group.groupId] = group
        return groups.values.toList()
    }

    /**
     * Fills in missing direct peer display name hints from the latest message of the peer that
     * carries a sender display name; persists the list only when something changed.
     */
    private suspend fun repairDirectPeerDisplayNameHints(groups: List<Group>): List<Group> {
        var changed = false
        val repaired = groups.map { group ->
            if (!group.isDirectRoom() || group.directPeerDisplayNameHint() != null) return@map group
            // A hint is only looked up when exactly one member principal is listed; none or
            // several leaves the hint null.
            val peer = group.memberPrincipalIds.singleOrNull()
            // Scanning from the end of the stored list picks the last message from the peer that
            // yields a name.
            val hint = if (peer == null) null else loadMessages(group.groupId).asReversed().firstNotNullOfOrNull { message ->
                if (message.senderPrincipalId != peer) return@firstNotNullOfOrNull null
                message.body.senderDisplayNameFromMetadata()
            }
            group.withDirectPeerDisplayNameHint(hint).also { changed = changed || it != group }
        }
        if (changed) save("groups", ListSerializer(Group.serializer()), repaired)
        return repaired
    }

    /**
     * A missing stored list reads as empty.
     */
    suspend fun loadGroups(): List<Group> = load("groups", ListSerializer(Group.serializer())) ?: emptyList()

    suspend fun findGroup(groupId: GroupId): Group? = loadGroups().find { it.groupId == groupId }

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
        
        val updated = (current + message).sortedWith(AppendMessageCreatedAtComparator())
        yield()
        save(messagesKey(message.groupId), ListSerializer(GroupMessage.serializer()), updated)
        // Only groups already opened through messagesFlow have a flow to update; others are still
        // saved and load the new list on first open.
        messageFlows[message.groupId]?.value = updated
        true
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

        // Messages sort by body creation time; the stable sort keeps the map's order for ties.
        val updated = merged.values.sortedWith(MergeMessagesCreatedAtComparator())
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

    suspend fun loadMessages(groupId: GroupId): List<GroupMessage> {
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

    suspend fun lastReadAtMsFlow(groupId: GroupId): StateFlow<Long> = mutex.withLock {
        // One flow per group, cached; storage is read only when the flow is first created.
        lastReadFlows.getOrPut(groupId) {
            MutableStateFlow(loadLastReadAtMs(groupId))
        }
    }

    suspend fun lastReadAtMs(groupId: GroupId): Long = mutex.withLock {
        loadLastReadAtMs(groupId)
    }

    suspend fun updateLastReadAtMs(groupId: GroupId, atMs: Long): Unit = mutex.withLock {
        val current = loadLastReadAtMs(groupId)
        // Only move the read mark forward; older timestamps are ignored.
        if (atMs > current) {
            save(lastReadAtKey(groupId), Long.serializer(), atMs)
            // Only a flow that is already registered gets updated; none is created here.
            lastReadFlows[groupId]?.value = atMs
        }
    }

    private suspend fun loadLastReadAtMs(groupId: GroupId): Long {
        // A missing mark reads as 0, so the first positive timestamp always moves it forward.
        return load(lastReadAtKey(groupId), Long.serializer()) ?: 0L
    }

    suspend fun getPendingGroupSyncs(): List<GroupId> {
        return load("pending_sync", ListSerializer(GroupId.serializer())) ?: emptyList()
    }

    suspend fun clearPendingSync(groupId: GroupId) = mutex.withLock {
        // The whole list is read, edited and rewritten; holding the mutex keeps concurrent edits
        // from losing entries.
        val pending = getPendingGroupSyncs().toMutableList()
        if (pending.remove(groupId)) {
            save("pending_sync", ListSerializer(GroupId.serializer()), pending)
        }
    }

    // The caller is expected to hold [mutex].
    private suspend fun markPendingSyncUnlocked(groupId: GroupId) {
        val pending = getPendingGroupSyncs().toMutableList()
        // A group is listed at most once; marking it again skips the write.
        if (pending.contains(groupId)) return
        pending.add(groupId)
        save("pending_sync", ListSerializer(GroupId.serializer()), pending)
    }

    suspend fun close() {
        scope.cancel()
        raw.close()
    }

    /**
     * Serializes [value] with BiPack and stores it at [key].
     * Logs a trace on failure instead of throwing.
     */
    private suspend fun <T> save(key: String, serializer: KSerializer<T>, value: T) {
        // Outside the try, so a failure here reaches the caller instead of the trace.
        ensureSchemaVersion()
        try {
            yield()
            val bytes = BipackEncoder.encode(serializer, value)
            yield()
            raw.put(key, bytes)
            yield()
        } catch (e: Throwable) {
            // Stack trace is cut to 500 characters.
            ZetrTrace.log("local-store", "save-failed key=$key error=${e.message} trace=${e.stackTraceToString().take(500)}")
        }
    }

    /**
     * Loads and deserializes the value stored at [key].
     * Returns null when nothing is stored or on failure (logged as trace).
     */
    private suspend fun <T> load(key: String, serializer: KSerializer<T>): T? {
        return try {
            // Inside the try, so a failure here returns null.
            ensureSchemaVersion()
            yield()
            // A missing key returns null without logging.
            val bytes = raw.get(key) ?: return null
            yield()
            BipackDecoder.decode(serializer, bytes)
        } catch (e: Throwable) {
            ZetrTrace.log("local-store", "load-failed key=$key error=${e.message}")
            null
        }
    }

    // Checks the stored schema version once; on mismatch clears all keys and stores the current version.
    private suspend fun ensureSchemaVersion() {
        if (schemaReady) return
        schemaMutex.withLock {
            // Checked again under the lock because another coroutine may have finished the check
            // while this one waited.
            if (schemaReady) return
            try {
                // An unreadable or undecodable version becomes null and is handled like a missing
                // one, so it triggers a wipe.
                val storedVersion = runCatching {
                    yield()
                    raw.get(SCHEMA_VERSION_KEY)?.let {
                        BipackDecoder.decode(Int.serializer(), it)
                    }
                }.getOrNull()
                if (storedVersion == LOCAL_STORE_SCHEMA_VERSION) {
                    schemaReady = true
                    return
                }

                // Version mismatch (or missing/corrupt): wipe all local data.
                val allKeys = runCatching { raw.listKeys("") }.getOrDefault(emptyList())
                // A key that fails to delete is skipped so the others are still removed.
                for (key in allKeys) {
                    yield()
                    runCatching { raw.delete(key) }
                }
                yield()
                // Written after the wipe, since the empty prefix also lists and deletes the
                // version key itself.
                raw.put(
                    SCHEMA_VERSION_KEY,
                    BipackEncoder.encode(Int.serializer(), LOCAL_STORE_SCHEMA_VERSION)
                )
                ZetrTrace.log(
                    "local-store",
                    "schema-reset principal=${principalId.toHex().take(8)} " +
                        "from=${storedVersion ?: "missing"} to=$LOCAL_STORE_SCHEMA_VERSION " +
                        "cleared=${allKeys.size}"
                )
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not swallowed by the catch-all below.
                throw e
            } catch (t: Throwable) {
                // Fail-soft: log the error and mark the schema as checked anyway.
                ZetrTrace.log("local-store", "schema-check-failed error=${t.message}")
            }
            // Also set after a failure, so the check is not retried.
            schemaReady = true
        }
    }
}

/**
 * For direct rooms lacking a peer display name hint, takes the hint from the local copy of the group.
 */
internal fun Group.withLocalDirectPeerDisplayNameHintFrom(localGroup: Group?): Group {
    if (!isDirectRoom()) return this
    // A hint already on this group wins over the local one. With no local group, null is passed
    // on.
    if (directPeerDisplayNameHint() != null) return this
    return withDirectPeerDisplayNameHint(localGroup?.directPeerDisplayNameHint())
}
