package selnero

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable

/**
 * Acknowledgement that a message had been received.
 */
@Serializable
@Extendable
@SerialName("mack")
data class MessageAck(
    val messageId: MessageId,
    val groupId: GroupId? = null
) : ZePackage()
