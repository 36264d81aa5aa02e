package net.sylerio.zetr.zetr

import selnero.GroupId
import selnero.MessageId

/** @suppress Sends the edited text of a group message; failures are ignored. */
internal suspend fun updateGroupMessage(
    onUpdateMessage: suspend (GroupId, MessageId, String) -> Unit,
    group: GroupSummary,
    editing: RoomMessageSummary,
    newText: String,
) {
    // Any exception is swallowed, so the caller never learns that an edit failed.
    runCatching {
        onUpdateMessage(group.id, editing.id, newText)
    }
}
