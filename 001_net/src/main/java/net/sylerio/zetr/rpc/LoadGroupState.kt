package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

import selnero.GroupId

/**
 * Loads the message state of one group, using its local read mark or 0 when
 * none is known, and pairs it with the group id.
 */
internal suspend fun loadGroupState(
    groupId: BinaryData,
    repository: MessagesRepository,
    ownerPrincipalId: BinaryData,
    localReadMarks: Map<GroupId, Long>,
): Pair<GroupId, GroupMessageState> {
    // The read-mark lookup builds a fresh GroupId, so a mark is found only if GroupId equality
    // compares the wrapped bytes.
    val typedGroupId = GroupId(groupId)
    return typedGroupId to repository.loadGroupStateDirect(
        typedGroupId,
        PrincipalId(ownerPrincipalId),
        localReadMarks[GroupId(groupId)] ?: 0L,
    )
}
