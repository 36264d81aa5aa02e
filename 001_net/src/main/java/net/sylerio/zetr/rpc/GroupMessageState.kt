/*
 * Holds a group's latest message, null when none, and an unread count.
 */
package net.sylerio.zetr.rpc

import selnero.GroupMessage

data class GroupMessageState(
    val lastMessage: GroupMessage? = null,
    val unreadCount: Int = 0,
)
