package selnero

import kotlinx.serialization.Serializable

/**
 * Delivery state of a [GroupMessage]. The local store only moves a status forward (by ordinal),
 * so the order here matters: an incoming message goes RECEIVED -> READ, an outgoing one
 * QUEUED -> SENDING -> SENT -> DELIVERED -> READ.
 */
@Serializable
enum class GroupMessageStatus {
    RECEIVED,
    QUEUED,
    SENDING,
    SENT,
    DELIVERED,
    READ,
    FAILED,
}
