/*
 * Acts as a suspend function value that retries one message in the background, then rebuilds the
 * displayed group summaries and bumps the shared message refresh counter.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import selnero.Contact
import selnero.GroupId
import selnero.MessageId

internal class RetryMessageHandler(
    private val scope: CoroutineScope,
    private val session: AuthenticatedSession,
    private val mutableContacts: SnapshotStateList<Contact>,
    private val groups: SnapshotStateList<GroupSummary>,
    private val messageRefreshToken: MutableState<Int>,
) : suspend (GroupId, MessageId) -> Unit {
    override suspend fun invoke(groupId: GroupId, messageId: MessageId) {
        // invoke returns as soon as the coroutine is launched, not when the retry finishes; the
        // work runs in the caller-supplied scope.
        scope.launch {
            // Nothing to refresh when the retry produced no message
            val retried = retryLocalMessage(session, groupId, messageId) ?: return@launch
            // Groups are refreshed before the counter bump, so the list is current when message
            // views reload.
            refreshDisplayedGroups(
                session = session,
                contacts = mutableContacts,
                groups = groups,
            )
            messageRefreshToken.value++
        }
    }
}
