package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateList

import selnero.Contact

/**
 * Delegates to groupsHomePersistResolvedContactsOrRollback, passing resolved last to match its parameter
 * order.
 */
internal suspend fun persistResolvedContacts(
    resolved: List<Contact>,
    mutableContacts: SnapshotStateList<Contact>,
    session: AuthenticatedSession,
    snackbarHostState: SnackbarHostState,
) = groupsHomePersistResolvedContactsOrRollback(mutableContacts, session, snackbarHostState, resolved)
