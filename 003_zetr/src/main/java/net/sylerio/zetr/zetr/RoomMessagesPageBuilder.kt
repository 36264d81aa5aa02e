package net.sylerio.zetr.zetr

import selnero.GroupMessage
import selnero.GroupMessageStatus
import selnero.MessageId

internal fun buildRoomMessagesPage(
    rawMessages: List<GroupMessage>,
    lastReadAtMs: Long,
    session: AuthenticatedSession,
): RoomMessagesPageState {
    val messages = rawMessages
        .sortedBy(GroupMessage::timelineAt)
        // Skip edit records and deleted messages, except those still being sent.
        .filter {
            it.body.updatesMessageId == MessageId.EMPTY &&
                (!it.isDeleted || it.status == GroupMessageStatus.SENDING)
        }
        .map { message ->
            val isOwn = message.senderPrincipalId == session.principalId
            // Only other members' messages created after lastReadAtMs are unread, and only own
            // messages carry a delivery status.
            RoomMessageSummary(
                id = message.messageId,
                text = message.body.text,
                sentAt = message.body.createdAt,
                isMine = isOwn,
                timelineAt = message.timelineAt(),
                isUnread = !isOwn && message.body.createdAt.toEpochMilliseconds() > lastReadAtMs,
                deliveryStatus = if (isOwn) message.status.toDeliveryStatus() else null,
                failureReason = null,
                canRetry = false,
                attachments = message.body.attachments,
                pullBlockMeta = message.body.pullBlockMeta(),
                editedAt = message.editedAt,
                isDeleted = message.isDeleted,
            )
        }
    // hasOlderMessages uses the raw count before filtering, so edit records and deleted messages
    // count toward ROOM_PAGE_SIZE; totalCount counts only the kept messages.
    return RoomMessagesPageState(
        messages = messages,
        totalCount = messages.size,
        hasOlderMessages = rawMessages.size >= ROOM_PAGE_SIZE,
    )
}
