/*
 * Wraps groupsHomePersistResolvedContactsOrRollback as a suspend callback. The mutable contact
 * list, session and snackbar host are fixed when it is built, so callers pass only the resolved
 * contacts.
 */
package net.sylerio.zetr.zetr

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal fun groupsHomePersistContacts(
    mutableContacts: SnapshotStateList<selnero.Contact>,
    session: AuthenticatedSession,
    snackbarHostState: SnackbarHostState,
): suspend (List<selnero.Contact>) -> Unit = { resolved ->
    groupsHomePersistResolvedContactsOrRollback(
        mutableContacts = mutableContacts,
        session = session,
        snackbarHostState = snackbarHostState,
        resolved = resolved,
    )
}
