/*
 * Sends a group message and reconciles the optimistic entry keyed by optimisticId with the result.
 * A persisted summary replaces that entry, while a null result or a thrown error marks it FAILED
 * with a reason. The draft is then cleared in a separate coroutine.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import selnero.Attachment
import selnero.GroupId
import selnero.MessageId
import selnero.PullBlockMeta

private suspend fun groupDetailPlaceholderSend(
    onAppendMessage: suspend (GroupId, String, Attachment?, PullBlockMeta?) -> RoomMessageSummary?,
    group: GroupSummary,
    text: String,
    optimisticMessages: SnapshotStateList<PendingRoomMessage>,
    optimisticId: MessageId,
    useIndependentOptimisticMessages: Boolean,
    scope: CoroutineScope,
    session: AuthenticatedSession,
) {
    try {
        val persisted = onAppendMessage(group.id, text, null, null)
        // The index is looked up only after the send returns, so it matches the list as it is at
        // that point, with -1 meaning no entry.
        val optimisticIndex = optimisticMessages.indexOfFirst { it.localId == optimisticId }
        if (persisted != null) {
            if (optimisticIndex >= 0) {
                optimisticMessages[optimisticIndex] = PendingRoomMessage(optimisticId, persisted)
            } else if (useIndependentOptimisticMessages) {
                optimisticMessages.add(PendingRoomMessage(optimisticId, persisted))
            }
        } else if (optimisticIndex >= 0) {
            val pending = optimisticMessages[optimisticIndex]
            optimisticMessages[optimisticIndex] = pending.copy(
                summary = pending.summary.copy(
                    deliveryStatus = GroupDeliveryStatus.FAILED,
                    failureReason = "Message could not be sent.",
                ),
            )
        }
    } catch (error: Throwable) {
        // Any Throwable lands here, including cancellation. The error's message becomes the
        // failure reason when it has one.
        val optimisticIndex = optimisticMessages.indexOfFirst { it.localId == optimisticId }
        if (optimisticIndex >= 0) {
            val pending = optimisticMessages[optimisticIndex]
            optimisticMessages[optimisticIndex] = pending.copy(
                summary = pending.summary.copy(
                    deliveryStatus = GroupDeliveryStatus.FAILED,
                    failureReason = error.message ?: "Message could not be sent.",
                ),
            )
        }
    } finally {
        // The draft is cleared whatever the outcome of the send.
        scope.launch {
            // runCatching keeps a failed draft save inside the launched coroutine.
            runCatching { saveGroupDraft(session, group.id, "") }
        }
    }
}
