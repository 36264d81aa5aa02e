/*
 * Sends one attachment with its caption through the append callback, then updates the shared
 * optimistic list entry that carries the same local id. A non-null result replaces that entry with
 * the persisted summary. A null result rewrites the entry with failure text and FAILED status.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.snapshots.SnapshotStateList
import selnero.Attachment
import selnero.GroupId
import selnero.MessageId
import selnero.PullBlockMeta

internal class AttachmentSendTask(
    private val onAppendMessage: suspend (GroupId, String, Attachment, PullBlockMeta?) -> RoomMessageSummary?,
    private val group: GroupSummary,
    private val caption: String,
    private val attachment: Attachment,
    private val optimisticMessages: SnapshotStateList<PendingRoomMessage>,
    private val optimisticId: MessageId,
    private val useIndependentOptimisticMessages: Boolean
) {
    suspend operator fun invoke() {
        // The pull block meta argument is always null here.
        val persisted = onAppendMessage(
            group.id,
            caption,
            attachment,
            null
        )
        // The lookup runs after the suspending send returns, so it sees the list as it is then; -1
        // means no entry holds this local id.
        val index = optimisticMessages.indexOfFirst { it.localId == optimisticId }
        if (persisted != null) {
            if (index >= 0) {
                optimisticMessages[index] = PendingRoomMessage(
                    localId = optimisticId,
                    summary = persisted
                )
            } else if (useIndependentOptimisticMessages) {
                // With no matching entry, the persisted message is added only when independent
                // optimistic messages are enabled; otherwise it is not added to the list.
                optimisticMessages += PendingRoomMessage(
                    localId = optimisticId,
                    summary = persisted
                )
            }
        } else if (index >= 0) {
            // Sending failed: mark the optimistic entry as failed
            val pending = optimisticMessages[index]
            optimisticMessages[index] = pending.copy(
                summary = pending.summary.copy(
                    text = "Attachment could not be sent.",
                    deliveryStatus = GroupDeliveryStatus.FAILED
                )
            )
        }
    }
}
