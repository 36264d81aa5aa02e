/*
 * Holds a principal's group roles, status, and optional time and author of the last update.
 */
package selnero

import kotlin.time.Instant
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Given only a principal id, it is ACTIVE with groupAdminRoles() roles and null update fields.
 */
@Extendable
@Serializable
data class GroupParticipant(
    val principalId: PrincipalId,
    val roles: List<GroupParticipantRole> = groupAdminRoles(),
    val status: GroupParticipantStatus = GroupParticipantStatus.ACTIVE,
    val updatedAt: Instant? = null,
    val updatedBy: PrincipalId? = null,
)
