/*
 * Resolves an invite code off the main thread and merges the resulting contacts into shared
 * Compose selection state, then launches a separate persist job. It records what each run adds, so
 * a thrown error can undo exactly those additions and leave earlier selections intact.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import selnero.Contact

internal class InviteResolveJob(
    private val selectedContactIds: SnapshotStateList<String>,
    private val inviteResolutionInFlight: MutableState<Boolean>,
    private val code: String,
    private val session: AuthenticatedSession,
    private val inviteError: MutableState<String?>,
    private val resolvedInviteContacts: SnapshotStateList<Contact>,
    private val highlightedContactId: MutableState<String?>,
    private val inviteDraft: MutableState<String>,
    private val inviteExpanded: MutableState<Boolean>,
    private val invitePersistInFlight: MutableState<Boolean>,
    private val onContactsResolved: suspend (List<Contact>) -> Unit,
) {
    suspend fun run() {
        inviteResolutionInFlight.value = true
        val addedKeys = mutableListOf<String>()
        val addedContacts = mutableListOf<Contact>()

        try {
            val resolution = withContext(Dispatchers.Default) {
                InviteResolutionJob(code = code, session = session).resolve()
            }
            // An error message means nothing gets selected. The early return still goes through
            // finally, which clears the resolution flag.
            if (resolution.errorMessage != null) {
                inviteError.value = resolution.errorMessage
                traceHomeUi("invite-resolve failed reason=${resolution.errorMessage}")
                return
            }

            traceHomeUi("invite-resolve ok contacts=${resolution.contacts.joinToString { it.displayName }}")
            resolution.contacts.forEach { contact ->
                val contactId = contactKey(contact)
                if (contactId !in selectedContactIds) {
                    selectedContactIds += contactId
                    addedKeys += contactId
                }
                // Contacts are deduplicated by contactKey, so a contact already in the list stays
                // as it is and is not recorded for rollback.
                if (resolvedInviteContacts.none { contactKey(it) == contactId }) {
                    resolvedInviteContacts += contact
                    addedContacts += contact
                }
                // The highlight is set on every pass, so it ends on the last resolved contact; for
                // example, contacts A then B leave B highlighted.
                highlightedContactId.value = contactId
            }
            inviteDraft.value = ""
            inviteError.value = null
            inviteExpanded.value = false
            // The persist flag goes up before the resolution flag drops, so there is no gap
            // between them. With zero contacts it stays false and no persist job starts.
            invitePersistInFlight.value = resolution.contacts.isNotEmpty()
            inviteResolutionInFlight.value = false
            // Lets other coroutines on this dispatcher run after the state updates and before the
            // persist job is launched.
            yield()
            if (resolution.contacts.isNotEmpty()) {
                // Persisting runs in its own scope so it outlives this composition-bound job
                CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
                    InvitePersistJob(
                        resolution = resolution,
                        onContactsResolved = onContactsResolved,
                        inviteError = inviteError,
                        invitePersistInFlight = invitePersistInFlight,
                    ).run()
                }
            }
        } catch (error: Throwable) {
            inviteError.value = error.message ?: "Invite code could not be processed."
            traceHomeUi("invite-resolve crashed error=${error.message}")
            // Roll back whatever this attempt added to the selection
            addedKeys.forEach { selectedContactIds.remove(it) }
            addedContacts.forEach { contact ->
                resolvedInviteContacts.removeAll { existing -> contactKey(existing) == contactKey(contact) }
            }
            // If the highlight points at a rolled-back contact, it falls back to the last
            // remaining selected id, or to null when none remain.
            if (highlightedContactId.value in addedKeys) {
                highlightedContactId.value = selectedContactIds.lastOrNull()
            }
        } finally {
            inviteResolutionInFlight.value = false
        }
    }
}
