/*
 * Starts a retry of one local message in the given coroutine scope, so a caller that cannot
 * suspend can trigger it.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import selnero.Contact
import selnero.GroupId
import selnero.MessageId

internal fun launchMessageRetry(
    scope: CoroutineScope,
    session: AuthenticatedSession,
    groupId: GroupId,
    messageId: MessageId,
    mutableContacts: SnapshotStateList<Contact>,
    groups: SnapshotStateList<GroupSummary>,
    messageRefreshToken: MutableState<Int>,
) {
    // Returns right after launching. The retry and its state updates happen later, and cancelling
    // the scope cancels them.
    scope.launch {
        retryLocalMessageAndRefresh(
            session = session,
            groupId = groupId,
            messageId = messageId,
            mutableContacts = mutableContacts,
            groups = groups,
            messageRefreshToken = messageRefreshToken,
        )
    }
}
