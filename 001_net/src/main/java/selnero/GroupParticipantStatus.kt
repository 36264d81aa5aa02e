package selnero

import kotlinx.serialization.Serializable

/** Whether a participant is in the group or was removed from it. */
@Serializable
enum class GroupParticipantStatus {
    ACTIVE,
    REMOVED,
}
