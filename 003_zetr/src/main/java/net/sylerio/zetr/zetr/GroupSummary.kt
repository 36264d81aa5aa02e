package net.sylerio.zetr.zetr

import kotlin.time.Instant
import selnero.GroupId

/**
 * Only unread count and delivery status have defaults; every other field must be given.
 */
internal data class GroupSummary(
    val id: GroupId,
    val title: String,
    val avatarLabel: String,
    val lastMessage: String,
    val lastActivityAt: Instant,
    val unreadCount: Int = 0,
    val isLastMessageMine: Boolean,
    /** Delivery status of the last message, or null. */
    val deliveryStatus: GroupDeliveryStatus? = null,
)
