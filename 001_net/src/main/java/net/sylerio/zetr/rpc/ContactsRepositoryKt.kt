package net.sylerio.zetr.rpc

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import selnero.Contact
import selnero.PendingInvite

/**
 * Reads and writes the "selnero"/"contacts" record, so changing it changes the stored format.
 */
internal val CONTACTS_SERIALIZER: KSerializer<List<Contact>> = ListSerializer(Contact.serializer())

private val pendingInviteListSerializer = ListSerializer(PendingInvite.serializer())
