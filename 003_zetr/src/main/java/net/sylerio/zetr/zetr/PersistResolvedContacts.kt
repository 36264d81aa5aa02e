package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateList

import selnero.Contact

/**
 * Delegates to persistResolvedContactsOrRollback, passing resolved last to match its parameter
 * order.
 */
suspend fun persistResolvedContacts(
    resolved: List<Contact>,
    mutableContacts: SnapshotStateList<Contact>,
    session: AuthenticatedSession,
    snackbarHostState: SnackbarHostState,
) = persistResolvedContactsOrRollback(mutableContacts, session, snackbarHostState, resolved)
