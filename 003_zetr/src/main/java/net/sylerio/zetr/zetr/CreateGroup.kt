/*
 * Runs a group-creation callback between setting and clearing the in-flight flag, and turns any
 * thrown failure into a user-facing error message, with a fallback text when the throwable has
 * none.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState

internal suspend fun createGroup(
    createInFlight: MutableState<Boolean>,
    createError: MutableState<String?>,
    draft: NewGroupDraft,
    onCreateGroup: suspend (NewGroupDraft) -> Unit,
) {
    createInFlight.value = true
    createError.value = null
    // Catching here lets a failed callback still reach the flag reset below instead of leaving
    // createInFlight true.
    runCatching {
        traceHomeUi("create-group ui-job-start contacts=${draft.contacts.size}")
        traceHomeUi("create-group click contacts=${draft.contacts.joinToString { it.displayName }}")
        onCreateGroup(draft)
    }.onFailure { throwable ->
        createError.value = throwable.message ?: "Group could not be created."
        traceHomeUi("create-group callback-failed error=${throwable.message}")
    }
    traceHomeUi("create-group ui-job-end")
    createInFlight.value = false
}
