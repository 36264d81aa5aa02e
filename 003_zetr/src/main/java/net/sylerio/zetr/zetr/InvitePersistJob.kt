/*
 * Passes resolved invite contacts to the onContactsResolved callback and turns any error it throws
 * into a message in inviteError. It always clears invitePersistInFlight at the end, so the flag
 * the caller raised cannot stay set.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import selnero.Contact

internal class InvitePersistJob(
    private val resolution: InviteContactResolution,
    private val onContactsResolved: suspend (List<Contact>) -> Unit,
    private val inviteError: MutableState<String?>,
    private val invitePersistInFlight: MutableState<Boolean>,
) {
    suspend fun run() {
        traceHomeUi("invite-persist job-start contacts=${resolution.contacts.size}")
        try {
            runCatching { onContactsResolved(resolution.contacts) }
                .onFailure { error ->
                    inviteError.value = error.message ?: "Contact could not be saved."
                    traceHomeUi("invite-persist failed error=${error.message}")
                }
        } finally {
            // This runs in finally, so the flag drops whether the callback succeeds, fails or is
            // cancelled.
            invitePersistInFlight.value = false
            traceHomeUi("invite-persist job-end contacts=${resolution.contacts.size}")
        }
    }
}
