/*
 * Creates a group from a draft by handing every argument unchanged, by name, to
 * groupsHomeCreateGroupOrRollback, including the session, the contact and group lists, the
 * selected-group and dialog-open states and the snackbar host.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import selnero.Contact
import selnero.GroupId

/**
 * The return type is inferred from the delegate, so it follows whatever that function returns.
 */
internal suspend fun createGroupAndRefresh(
    session: AuthenticatedSession,
    mutableContacts: SnapshotStateList<Contact>,
    groups: SnapshotStateList<GroupSummary>,
    selectedGroupId: MutableState<GroupId?>,
    newGroupOpen: MutableState<Boolean>,
    infoOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    draft: NewGroupDraft,
) = groupsHomeCreateGroupOrRollback(
    session = session,
    mutableContacts = mutableContacts,
    groups = groups,
    selectedGroupId = selectedGroupId,
    newGroupOpen = newGroupOpen,
    infoOpen = infoOpen,
    snackbarHostState = snackbarHostState,
    draft = draft,
)
