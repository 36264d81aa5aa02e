package net.sylerio.zetr.zetr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.sylerio.zetr.rpc.GroupsRepository
import net.sylerio.zetr.rpc.PersonalSelfStore

import selnero.Contact

/**
 * The user's visible groups from the personal self-store, with their last message and unread
 * count, most recent first. Store errors propagate; a session without app session or vault has none.
 */
internal suspend fun loadPersistedGroups(
    session: AuthenticatedSession,
    contacts: List<Contact>,
): List<GroupSummary> = withContext(Dispatchers.IO) {
    val appSession = session.appSession ?: return@withContext emptyList()
    val vaultId = session.vaultId ?: return@withContext emptyList()
    val store = PersonalSelfStore(
        session = appSession.rpcSession,
        ownerPrincipalId = session.principalId,
        ownerSigningKey = session.signingKey,
        vaultId = vaultId,
    )
    val groups = try {
        GroupsRepository(store).loadGroups().filterNot { it.hide }
    } finally {
        store.close()
    }
    val states = loadPersistedGroupStates(groups.map { it.groupId }, session)
    val nicks = contacts.associate { it.principalId to it.displayName }
    groups.map { group ->
        val state = states[group.groupId]
        val last = state?.lastMessage
        // A group without a name is called after its other members, as far as they are known.
        val title = group.localAlias?.takeIf { it.isNotBlank() }
            ?: group.name?.takeIf { it.isNotBlank() }
            ?: group.memberPrincipalIds
                .filter { it != session.principalId }
                .mapNotNull { nicks[it] }
                .joinToString()
                .ifBlank { "Group" }
        val mine = last?.senderPrincipalId == session.principalId
        GroupSummary(
            id = group.groupId,
            title = title,
            avatarLabel = title.take(1).uppercase(),
            lastMessage = last?.body?.text.orEmpty(),
            lastActivityAt = last?.body?.createdAt ?: group.updatedAt,
            unreadCount = state?.unreadCount ?: 0,
            isLastMessageMine = mine,
            deliveryStatus = if (mine) last.status.toDeliveryStatus() else null,
        )
    }.sortedWith(LastActivityDescendingComparator())
}
