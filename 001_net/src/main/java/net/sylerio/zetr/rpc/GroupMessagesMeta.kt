/*
 * Serializable per-group record of the last page index and message total, both starting at zero.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import selnero.GroupId

@Serializable
internal data class GroupMessagesMeta(
    val groupId: GroupId,
    val lastPageIndex: Long = 0,
    val totalMessages: Long = 0,
)
