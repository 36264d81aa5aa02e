/*
 * Builds the suspend callback that sends a message. It stores the message locally through
 * appendLocalMessage. On success, it moves the message's group to the front of the observable list
 * with that message as its last one, and increments a refresh counter so observers reload. It
 * returns the stored entry as a room message summary for the current principal, or null when
 * nothing was stored.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.Attachment
import selnero.GroupId
import selnero.PullBlockMeta

internal fun groupsHomeAppendMessage(
    session: AuthenticatedSession,
    groups: SnapshotStateList<GroupSummary>,
    messageRefreshToken: MutableState<Int>,
): suspend (GroupId, String, Attachment?, PullBlockMeta?) -> RoomMessageSummary? = { messageGroupId, text, attachment, pullBlockMeta ->
    val entry = appendLocalMessage(
        session = session,
        groupId = messageGroupId,
        text = text,
        attachment = attachment,
        pullBlockMeta = pullBlockMeta,
    )
    if (entry != null) {
        // Move the group to the top of the list with its new last message
        val index = groups.indexOfFirst { it.id == messageGroupId }
        // A group missing from the list is left alone, but the refresh token still increments.
        if (index >= 0) {
            val updated = groups[index].withLastMessage(entry, session.principalId)
            groups.removeAt(index)
            groups.add(0, updated)
        }
        groupsHomeSetMessageRefreshToken(
            messageRefreshToken = messageRefreshToken,
            nextToken = groupsHomeMessageRefreshToken(messageRefreshToken) + 1,
        )
        entry.toRoomMessageSummary(session.principalId)
    } else {
        // If nothing was stored, neither the list nor the token changes.
        null
    }
}
