/*
 * Maps a contact to its principal id as a reusable function object.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.Contact

private object InviteContactPrincipal : (Contact) -> PrincipalId {
    override fun invoke(contact: Contact): PrincipalId = contact.principalId
}
