package net.sylerio.zetr.zetr

import selnero.GroupMessageStatus

/** How far an own message got, as the room and the group list show it. */
internal enum class GroupDeliveryStatus {
    SENDING,
    SENT,
    DELIVERED,
    READ,
    FAILED,
}

/** A queued message shows as sending; a received one has no delivery status. */
internal fun GroupMessageStatus.toDeliveryStatus(): GroupDeliveryStatus? =
    when (this) {
        GroupMessageStatus.RECEIVED -> null
        GroupMessageStatus.QUEUED, GroupMessageStatus.SENDING -> GroupDeliveryStatus.SENDING
        GroupMessageStatus.SENT -> GroupDeliveryStatus.SENT
        GroupMessageStatus.DELIVERED -> GroupDeliveryStatus.DELIVERED
        GroupMessageStatus.READ -> GroupDeliveryStatus.READ
        GroupMessageStatus.FAILED -> GroupDeliveryStatus.FAILED
    }
