/*
 * Pairs a list of group messages with a separately supplied total count.
 */
package net.sylerio.zetr.rpc

import selnero.GroupMessage

data class GroupMessagesSlice(
    val totalCount: Int,
    val messages: List<GroupMessage>,
)
