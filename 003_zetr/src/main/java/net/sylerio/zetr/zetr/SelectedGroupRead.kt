/*
 * Marks the selected group's messages read, but only when a group is selected, visible on screen
 * and has unread messages.
 */
package net.sylerio.zetr.zetr

internal suspend fun markSelectedGroupReadIfVisible(
    selectedGroup: GroupSummary?,
    isSelectedGroupVisible: Boolean,
    selectedGroupHasUnreadMessages: Boolean,
    session: AuthenticatedSession,
) {
    val groupId = selectedGroup?.id ?: return
    if (!isSelectedGroupVisible || !selectedGroupHasUnreadMessages) return
    traceHomeUi("group-read start id=${groupId.toHex().take(8)}")
    markGroupMessagesRead(session, groupId)
}
