/*
 * Serializable record of a group message awaiting delivery, holding recipients still pending,
 * retry count and last failure.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned
import net.sylerio.zetr.bus.protocol.PrincipalId
import selnero.GroupMessage
import kotlin.time.Clock

@Serializable
data class QueuedGroupMessage(
    val message: GroupMessage,
    val pendingRecipientIds: List<PrincipalId> = emptyList(),
    val messagePageIndex: Long? = null,
    val queuedAtMs: Long = Clock.System.now().toEpochMilliseconds(),
    @Unsigned val retryCount: Int = 0,
    private val lastAttemptAtMs: Long? = null,
    val lastFailureReason: String? = null,
)
