/*
 * Describes one room message for display, with delivery, retry, edit, deletion and attachment
 * details.
 */
package net.sylerio.zetr.zetr

import kotlin.time.Instant

import selnero.Attachment
import selnero.MessageId
import selnero.PullBlockMeta

/**
 * timelineAt defaults to sentAt; other optional fields default to not unread, no status, no retry,
 * no attachments.
 */
internal data class RoomMessageSummary(
    val id: MessageId,
    val text: String,
    val sentAt: Instant,
    val isMine: Boolean,
    val timelineAt: Instant = sentAt,
    val isUnread: Boolean = false,
    val deliveryStatus: GroupDeliveryStatus? = null,
    val failureReason: String? = null,
    val canRetry: Boolean = false,
    val attachments: List<Attachment> = emptyList(),
    val pullBlockMeta: PullBlockMeta? = null,
    val editedAt: Instant? = null,
    val isDeleted: Boolean = false,
)
