package net.sylerio.zetr.zetr

import selnero.GroupId
import selnero.MessageId

private suspend fun updateGroupMessage(
    onUpdateMessage: suspend (GroupId, MessageId, String) -> Unit,
    group: GroupSummary,
    editing: RoomMessageSummary,
    newText: String,
) {
    // Errors from the update are dropped, so the caller is never told an edit failed.
    runCatching {
        onUpdateMessage(group.id, editing.id, newText)
    }
}
