package net.sylerio.zetr.rpc

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import selnero.Group
import selnero.GroupId
import selnero.directPeerDisplayNameHint
import selnero.isDirectRoom
import selnero.senderDisplayNameFromMetadata
import selnero.withDirectPeerDisplayNameHint

/**
 * Client-side persistent store of groups and their messages.
 */
class ClientLocalDataStore {
    private val mutex = Mutex()
    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    val groups: StateFlow<List<Group>> = _groups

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
                senderDisplayNameFromMetadata(message.body)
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

}
