/*
 * Keeps the contact list in the personal store under "selnero"/"contacts". Loading gives an empty
 * list when nothing is stored. Adding merges new contacts into the stored list inside one store
 * update, keyed by principalId.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.Contact
import selnero.PendingInvite

class ContactsRepository(private val store: PersonalSelfStore) {

    suspend fun loadContacts(): List<Contact> =
        store.load("selnero", "contacts", CONTACTS_SERIALIZER) ?: emptyList()

    suspend fun addContacts(incoming: List<Contact>) {
        // An empty input returns before the store is touched at all.
        if (incoming.isEmpty()) return
        store.update("selnero", "contacts", CONTACTS_SERIALIZER) { current ->
            val merged = linkedMapOf<PrincipalId, Contact>()
            (current ?: emptyList()).forEach { contact ->
                merged[contact.principalId] = contact
            }
            var changed = false
            incoming.forEach { contact ->
                if (!merged.containsKey(contact.principalId)) {
                    merged[contact.principalId] = contact
                    changed = true
                }
            }
            // When nothing new was added, the original current value, which may be null, is
            // returned instead of a rebuilt list.
            if (changed) merged.values.toList() else current
        }
    }
}

/**
 * Reads and writes the "selnero"/"contacts" record, so changing it changes the stored format.
 */
internal val CONTACTS_SERIALIZER: KSerializer<List<Contact>> = ListSerializer(Contact.serializer())

private val pendingInviteListSerializer = ListSerializer(PendingInvite.serializer())
