/*
 * Serializable page of one group's messages, identified by pageIndex, with an empty message list
 * by default.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import selnero.GroupId
import selnero.GroupMessage

@Serializable
internal data class GroupMessagesPage(
    val groupId: GroupId,
    val pageIndex: Long,
    val messages: List<GroupMessage> = emptyList(),
)
