/*
 * Serializable request holding the last sequence number the caller has seen.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class NotificationCheckNewRequest(val lastSeenSeq: Long)
