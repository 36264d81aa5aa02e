/*
 * Wipes every messenger chat from the personal store: it loads the group list, clears it and the
 * queued outbox, then clears each group's messages and empties its draft. One store backs all four
 * repositories.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.GroupDraftsRepository
import net.sylerio.zetr.rpc.GroupOutboxRepository
import net.sylerio.zetr.rpc.GroupsRepository
import net.sylerio.zetr.rpc.MessagesRepository
import net.sylerio.zetr.rpc.PersonalSelfStore

internal suspend fun deleteAllMessengerChats(session: AuthenticatedSession) {
    // A missing app session or vault id means no store can be opened, so the call returns
    // silently.
    val appSession = session.appSession ?: return
    val vaultId = session.vaultId ?: return
    traceHomeUi("delete-chats store-start")
    val store = PersonalSelfStore(
        appSession.rpcSession,
        session.principalId,
        session.signingKey,
        vaultId,
    )
    runCatching {
        val groupsRepository = GroupsRepository(store)
        val messagesRepository = MessagesRepository(store)
        val draftsRepository = GroupDraftsRepository(store)
        // The groups are loaded before clearing so their ids stay known for the per-group cleanup
        // below.
        val groups = groupsRepository.loadGroups()
        traceHomeUi("delete-chats groups=${groups.size}")
        groupsRepository.clearGroups()
        GroupOutboxRepository(store).saveQueued(emptyList())
        traceHomeUi("delete-chats groups-cleared")
        groups.forEach { group ->
            messagesRepository.clear(group.groupId)
            draftsRepository.saveDraft(group.groupId.value, "")
        }
        traceHomeUi("delete-chats store-ok")
    }.also {
        // The store is closed whether or not the cleanup succeeded.
        store.close()
    }.getOrThrow()
}
