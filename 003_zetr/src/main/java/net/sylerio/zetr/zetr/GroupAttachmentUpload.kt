/*
 * Uploads a picked file as pull blocks addressed to the group's members, then creates a group
 * message that points at the uploaded blocks. The uploading flag and progress states are driven
 * throughout the upload. The pending attachment is cleared only once the upload succeeds. When
 * independent optimistic messages are enabled, a SENDING placeholder keyed by a random local id is
 * added first. That placeholder is then replaced by the saved summary, or marked FAILED.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.time.Clock
import net.sylerio.zetr.rpc.PullBlockClient
import net.sylerio.zetr.rpc.uploadFileAsPullBlocks
import selnero.Attachment
import selnero.GroupId
import selnero.MessageId
import selnero.PullBlockMeta

/** @suppress Upload-file → create-message → optimistic-resolve state machine for group file sends. */
internal suspend fun uploadGroupAttachment(
    file: PickedFile,
    caption: String,
    useIndependentOptimisticMessages: Boolean,
    optimisticMessages: SnapshotStateList<PendingRoomMessage>,
    onAppendMessage: suspend (GroupId, String, Attachment, PullBlockMeta) -> RoomMessageSummary?,
    group: GroupSummary,
    attachmentUploading: MutableState<Boolean>,
    attachmentUploadProgress: MutableState<Float>,
    session: AuthenticatedSession,
    client: PullBlockClient,
    pendingAttachment: MutableState<PickedFile?>,
) {
    attachmentUploading.value = true
    attachmentUploadProgress.value = 0f
    val uploaded = runCatching {
        // With no local store or no matching group, recipients is an empty list and the upload
        // still runs.
        val recipients = session.localDataStore?.findGroup(group.id)
            ?.memberPrincipalIds
            ?.map { it.bytes }
            .orEmpty()
        // The TTL is 30 days, which is 2,592,000,000 ms, and blocks are 1 MiB each.
        client.uploadFileAsPullBlocks(
            plainData = file.data,
            recipientIds = recipients,
            ttlMs = 30L * 24L * 60L * 60L * 1000L,
            blockSize = 1048576,
            onProgress = { attachmentUploadProgress.value = it },
        )
    }.getOrNull()
    // This runs on both outcomes, because runCatching turns any upload exception into null.
    attachmentUploading.value = false
    // Any upload exception ends here without creating a message; the pending attachment stays, so
    // its dialog shows again and the file can be sent again.
    val meta = uploaded ?: return
    pendingAttachment.value = null

    val attachment = Attachment(
        mimeType = file.mimeType,
        caption = caption.takeIf { it.isNotBlank() },
    )
    val localId = MessageId.random()
    if (useIndependentOptimisticMessages) {
        optimisticMessages += PendingRoomMessage(
            localId = localId,
            summary = RoomMessageSummary(
                id = localId,
                text = caption.ifBlank { file.name },
                sentAt = Clock.System.now(),
                isMine = true,
                attachments = listOf(attachment),
                pullBlockMeta = meta,
                deliveryStatus = GroupDeliveryStatus.SENDING,
            ),
        )
    }
    val saved = onAppendMessage(group.id, caption, attachment, meta)
    // After the suspending append the index is -1 when no placeholder was added or it has since
    // been removed.
    val index = optimisticMessages.indexOfFirst { it.localId == localId }
    when {
        saved != null && index >= 0 -> {
            optimisticMessages[index] = PendingRoomMessage(localId, saved)
        }
        // A saved message whose placeholder is gone is appended rather than dropped.
        saved != null && useIndependentOptimisticMessages -> {
            optimisticMessages += PendingRoomMessage(localId, saved)
        }
        // With the flag off and a null result, no case matches and nothing is shown.
        index >= 0 -> {
            optimisticMessages[index] = optimisticMessages[index].copy(
                summary = optimisticMessages[index].summary.copy(
                    deliveryStatus = GroupDeliveryStatus.FAILED,
                    failureReason = "Attachment could not be sent.",
                )
            )
        }
    }
}
