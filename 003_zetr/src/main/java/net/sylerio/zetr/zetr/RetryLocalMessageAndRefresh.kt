/*
 * Retries a local message. Only if the retry returns a value does it reload the displayed groups
 * and then bump the shared message refresh counter.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import selnero.Contact
import selnero.GroupId
import selnero.MessageId

internal suspend fun retryLocalMessageAndRefresh(
    session: AuthenticatedSession,
    groupId: GroupId,
    messageId: MessageId,
    mutableContacts: SnapshotStateList<Contact>,
    groups: SnapshotStateList<GroupSummary>,
    messageRefreshToken: MutableState<Int>,
) {
    // A null result returns early, leaving the groups and the counter untouched.
    retryLocalMessage(session, groupId, messageId) ?: return
    refreshDisplayedGroups(session, mutableContacts, groups)
    messageRefreshToken.value++
}
