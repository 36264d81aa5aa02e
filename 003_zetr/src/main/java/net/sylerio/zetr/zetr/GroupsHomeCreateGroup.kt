/*
 * Wraps groupsHomeCreateGroupOrRollback as a suspend callback that takes only a NewGroupDraft. The
 * session, contact and group lists, selected group, dialog flags and snackbar host are captured
 * once when the callback is built. All of the work happens in that delegated call.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.GroupId

internal fun groupsHomeCreateGroup(
    session: AuthenticatedSession,
    mutableContacts: SnapshotStateList<selnero.Contact>,
    groups: SnapshotStateList<GroupSummary>,
    selectedGroupId: MutableState<GroupId?>,
    newGroupOpen: MutableState<Boolean>,
    infoOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
): suspend (NewGroupDraft) -> Unit = { draft ->
    groupsHomeCreateGroupOrRollback(
        session = session,
        mutableContacts = mutableContacts,
        groups = groups,
        selectedGroupId = selectedGroupId,
        newGroupOpen = newGroupOpen,
        infoOpen = infoOpen,
        snackbarHostState = snackbarHostState,
        draft = draft,
    )
}
