/*
 * Serializable reply saying whether anything new exists, with the latest sequence number.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class NotificationCheckNewResult(val hasNew: Boolean, val latestSeq: Long)
