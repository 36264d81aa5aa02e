package net.sylerio.zetr.zetr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.rpc.ContactsRepository
import net.sylerio.zetr.rpc.GroupDraftsRepository
import net.sylerio.zetr.rpc.GroupMessageState
import net.sylerio.zetr.rpc.MessagesRepository
import net.sylerio.zetr.rpc.PersonalSelfStore
import selnero.Contact
import selnero.GroupId

private suspend fun loadGroupDraft(
    session: AuthenticatedSession,
    groupId: BinaryData,
): String = withContext(Dispatchers.IO) {
    val appSession = session.appSession ?: return@withContext ""
    val vaultId = session.vaultId ?: return@withContext ""
    // Any failure, including one from close, yields an empty draft instead of propagating.
    runCatching {
        val store = PersonalSelfStore(
            rpcSession = appSession.rpcSession,
            ownerAccountId = session.principalId,
            contentKey = session.signingKey,
            vaultId = vaultId,
        )
        try {
            GroupDraftsRepository(store).loadDraft(groupId)
        } finally {
            store.close()
        }
    }.getOrNull().orEmpty()
}

/**
 * Repository errors propagate here; only a missing app session or vault returns an empty list.
 */
internal suspend fun loadPersistedContacts(session: AuthenticatedSession): List<Contact> = withContext(Dispatchers.IO) {
    val appSession = session.appSession ?: return@withContext emptyList()
    val vaultId = session.vaultId ?: return@withContext emptyList()
    traceHomeUi("contacts-load start")
    val store = PersonalSelfStore(
        rpcSession = appSession.rpcSession,
        ownerAccountId = session.principalId,
        contentKey = session.signingKey,
        vaultId = vaultId,
    )
    // The store is closed even when loading throws.
    try {
        ContactsRepository(store).loadContacts().also { contacts ->
            traceHomeUi("contacts-load ok count=${contacts.size}")
            // An empty result leaves existing local contacts untouched rather than clearing them.
            if (contacts.isNotEmpty()) {
                session.localDataStore?.upsertContacts(contacts)
            }
        }
    } finally {
        store.close()
    }
}

internal suspend fun loadPersistedGroupStates(
    groupIds: Collection<GroupId>,
    session: AuthenticatedSession,
): Map<GroupId, GroupMessageState> = withContext(Dispatchers.IO) {
    // Duplicate ids are dropped, so each group is loaded and counted once.
    val uniqueGroupIds = groupIds.distinct()
    if (uniqueGroupIds.isEmpty()) return@withContext emptyMap()
    // Without an app session or vault id there is no store to open, so an empty map is returned
    // instead of failing.
    val appSession = session.appSession ?: return@withContext emptyMap()
    val userVaultId = session.vaultId ?: return@withContext emptyMap()

    traceHomeUi("groups-state-load start groups=${uniqueGroupIds.size}")

    val personalStore = PersonalSelfStore(
        session = appSession.rpcSession,
        signerId = session.principalId,
        signingKey = session.signingKey,
        userVaultId = userVaultId,
    )

    // The store is closed in finally, so it is released even when loading the group states throws.
    try {
        // Locally stored read marks; a group whose mark can't be read counts as never read (0).
        val localReadMarks: Map<GroupId, Long> = session.localDataStore?.let { local ->
            uniqueGroupIds.associateWith { groupId ->
                runCatching { local.lastReadAtMs(groupId) }.getOrDefault(0L)
            }
        } ?: emptyMap()
        val states = MessagesRepository(personalStore).loadGroupStates(
            groupIds = uniqueGroupIds,
            selfId = session.principalId,
            localReadMarksMs = localReadMarks,
        )
        traceHomeUi("groups-state-load ok groups=${states.size}")
        states
    } finally {
        personalStore.close()
    }
}
