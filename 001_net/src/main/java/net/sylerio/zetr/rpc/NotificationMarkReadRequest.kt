/*
 * Serializable request carrying upToSeq, the sequence number for marking notifications read.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class NotificationMarkReadRequest(
    val upToSeq: Long,
)
