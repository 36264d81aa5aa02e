/*
 * Stores all groups as one serialized list under a fixed namespace and key in PersonalSelfStore,
 * either directly or through a caller's transaction. Upserts replace the group with the same
 * groupId or add a new one, and clearGroups deletes the whole entry.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import selnero.Group
import selnero.GroupId

public class GroupsRepository(
    private val store: PersonalSelfStore,
) {
    /**
     * A missing entry loads as an empty list.
     */
    public suspend fun loadGroups(): List<Group> =
        store.load("selnero", "groups", GROUPS_SERIALIZER).orEmpty()

    public suspend fun loadGroups(transaction: PersonalSelfStore.Transaction): List<Group> =
        transaction.load("selnero", "groups", GROUPS_SERIALIZER).orEmpty()

    public suspend fun upsertGroup(group: Group) {
        // associateBy keeps the last group per id in first-seen order, so stored [A1, B, A2] plus
        // new A3 saves [A3, B].
        store.update("selnero", "groups", GROUPS_SERIALIZER) { existing ->
            existing.orEmpty()
                .associateBy { it.groupId }
                .toMutableMap()
                .apply { put(group.groupId, group) }
                .values
                .toList()
        }
    }

    public suspend fun upsertGroup(
        transaction: PersonalSelfStore.Transaction,
        group: Group,
    ) {
        // Reading and saving through the same transaction keeps this read-modify-write inside it.
        val updated = loadGroups(transaction)
            .associateBy { it.groupId }
            .toMutableMap()
        updated[group.groupId] = group
        transaction.save("selnero", "groups", updated.values.toList(), GROUPS_SERIALIZER)
    }

    public suspend fun clearGroups() {
        store.delete("selnero", "groups")
    }

    /**
     * Loads the full list on every call and returns null when no groupId matches.
     */
    public suspend fun findGroup(groupId: GroupId): Group? =
        loadGroups().firstOrNull { it.groupId == groupId }
}

private val GROUPS_SERIALIZER: KSerializer<List<Group>> = ListSerializer(Group.serializer())
