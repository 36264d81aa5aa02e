package net.sylerio.zetr.zetr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.rpc.ContactsRepository
import net.sylerio.zetr.rpc.GroupDraftsRepository
import net.sylerio.zetr.rpc.PersonalSelfStore
import selnero.Contact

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
private suspend fun loadPersistedContacts(session: AuthenticatedSession): List<Contact> = withContext(Dispatchers.IO) {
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
