/*
 * Serializable ZePackage naming one message by its MessageId, registered under the serial name
 * mread.
 */
package selnero

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable

/**
 * Only messageId is required; groupId and readAt default to null.
 */
@Serializable
@SerialName("mread")
@Extendable
data class ReadReceipt(
    val messageId: MessageId,
    val groupId: GroupId? = null,
    val readAt: Instant? = null,
) : ZePackage()
