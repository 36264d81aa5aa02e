/*
 * Sends a text message to a group through the supplied append callback, then brings the optimistic
 * pending list in line with the result. A returned summary replaces the matching pending entry. A
 * null result or a thrown error marks that entry failed. In every case, the draft state is reset
 * and an empty draft is saved in the supplied scope.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import selnero.Attachment
import selnero.GroupId
import selnero.MessageId
import selnero.PullBlockMeta

internal suspend fun sendGroupMessage(
    onAppendMessage: suspend (GroupId, String, Attachment?, PullBlockMeta?) -> RoomMessageSummary?,
    group: GroupSummary,
    text: String,
    optimisticMessages: SnapshotStateList<PendingRoomMessage>,
    optimisticId: MessageId,
    useIndependentOptimisticMessages: Boolean,
    scope: CoroutineScope,
    lastPersistedDraft: MutableState<String>,
    deferEmptyDraftPersist: MutableState<Boolean>,
    session: AuthenticatedSession,
) {
    try {
        // The two trailing nulls mean no attachment and no pull-block metadata are sent, only the
        // text.
        val persisted = onAppendMessage(
            group.id,
            text,
            null,
            null,
        )
        // The entry is looked up only after the suspending call returns, so the index reflects the
        // list at that moment; -1 means no entry with this id is present.
        val pendingIndex = optimisticMessages.indexOfFirst { pending -> pending.localId == optimisticId }
        if (persisted != null) {
            if (pendingIndex >= 0) {
                optimisticMessages[pendingIndex] = PendingRoomMessage(
                    localId = optimisticId,
                    summary = persisted,
                )
            } else if (useIndependentOptimisticMessages) {
                // When no pending entry is left, the sent message is added back only in
                // independent optimistic mode.
                optimisticMessages.add(
                    PendingRoomMessage(
                        localId = optimisticId,
                        summary = persisted,
                    ),
                )
            }
        } else if (pendingIndex >= 0) {
            // A null result keeps the entry but marks it failed with a fixed reason.
            val pending = optimisticMessages[pendingIndex]
            optimisticMessages[pendingIndex] = pending.copy(
                summary = pending.summary.copy(
                    deliveryStatus = GroupDeliveryStatus.FAILED,
                    failureReason = "Message could not be sent.",
                ),
            )
        }
    } catch (error: Throwable) {
        // A cancelled caller is no failed send: the cancellation goes on.
        currentCoroutineContext().ensureActive()
        // The lookup is repeated here because the throw can come before the first lookup has run.
        val pendingIndex = optimisticMessages.indexOfFirst { pending -> pending.localId == optimisticId }
        if (pendingIndex >= 0) {
            val pending = optimisticMessages[pendingIndex]
            optimisticMessages[pendingIndex] = pending.copy(
                summary = pending.summary.copy(
                    deliveryStatus = GroupDeliveryStatus.FAILED,
                    failureReason = error.message ?: "Message could not be sent.",
                ),
            )
        }
    } finally {
        // This runs on success, failure and cancellation alike.
        lastPersistedDraft.value = ""
        deferEmptyDraftPersist.value = false
        // The save is launched rather than awaited, so this function returns without waiting for
        // it.
        scope.launch {
            persistEmptyGroupDraft(session = session, group = group)
        }
    }
}
