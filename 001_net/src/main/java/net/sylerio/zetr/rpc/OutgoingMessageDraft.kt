/*
 * Plain data holder pairing a group message with a nullable group and a list of principal ids.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.Group
import selnero.GroupMessage

data class OutgoingMessageDraft(
    val message: GroupMessage,
    val group: Group?,
    val recipients: List<PrincipalId>,
)
