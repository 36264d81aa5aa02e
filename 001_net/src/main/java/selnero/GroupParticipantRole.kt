package selnero

import kotlinx.serialization.Serializable

/**
 * Roles are kept sorted by ordinal, so [groupAdminRoles] (READ, WRITE, ADMIN) and
 * [groupCreatorRoles] (those plus CREATOR) are already in normalized order.
 */
@Serializable
enum class GroupParticipantRole {
    READ,
    WRITE,
    ADMIN,
    CREATOR,
}
