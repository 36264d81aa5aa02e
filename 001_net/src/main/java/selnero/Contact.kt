package selnero

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * A known peer: its principal and the nick it is shown under. Stored in the "selnero"/"contacts"
 * record and carried in invites.
 */
@Serializable
data class Contact(
    val principalId: PrincipalId,
    val nick: String,
) {
    /** The name shown for this contact; a getter with no backing field, so it is not serialized. */
    val displayName: String get() = nick
}
