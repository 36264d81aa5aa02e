/*
 * Appends a local message to a group, then updates UI state: the group's summary moves to the
 * front of the list and a shared refresh counter is bumped. Returns the message as a room summary,
 * or null if appending yields nothing.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import selnero.Attachment
import selnero.GroupId
import selnero.PullBlockMeta

internal suspend fun appendLocalMessageAndRefresh(
    session: AuthenticatedSession,
    groupId: GroupId,
    text: String,
    attachment: Attachment?,
    pullBlockMeta: PullBlockMeta?,
    groups: SnapshotStateList<GroupSummary>,
    messageRefreshToken: MutableState<Int>,
): RoomMessageSummary? {
    val message = appendLocalMessage(session, groupId, text, attachment, pullBlockMeta)
    if (message != null) {
        // Move the group with the new message to the top of the list
        val index = groups.indexOfFirst { it.id == groupId }
        if (index >= 0) {
            val updated = groups[index].withLastMessage(message, session.principalId)
            // Remove then insert at 0: a group at index 3 ends up at index 0, and entries 0–2
            // shift down by one, so the group still appears once.
            groups.removeAt(index)
            groups.add(0, updated)
        }
        messageRefreshToken.value++
        return message.toRoomMessageSummary(session.principalId)
    }
    return null
}
