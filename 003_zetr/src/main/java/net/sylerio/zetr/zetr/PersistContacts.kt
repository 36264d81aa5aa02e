/*
 * Writes contacts to the vault store through ContactsRepository and, once that add returns, copies
 * them into the local data store. An empty list, or a session without an app session or vault,
 * returns early and writes nothing. A created store is always closed.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ContactsRepository
import net.sylerio.zetr.rpc.PersonalSelfStore

import selnero.Contact

internal suspend fun persistContacts(
    contacts: List<Contact>,
    session: AuthenticatedSession,
) {
    if (contacts.isEmpty()) return
    val appSession = session.appSession ?: return
    val vaultId = session.vaultId ?: return
    traceHomeUi("contacts-store add-start count=${contacts.size}")
    val store = PersonalSelfStore(
        appSession.rpcSession,
        session.principalId,
        session.signingKey,
        vaultId,
    )
    // close() suspends, so the store is released in a finally block rather than with use {}
    try {
        ContactsRepository(store).addContacts(contacts)
        traceHomeUi("contacts-store add-ok count=${contacts.size}")
        session.localDataStore?.upsertContacts(contacts)
    } finally {
        store.close()
    }
}
