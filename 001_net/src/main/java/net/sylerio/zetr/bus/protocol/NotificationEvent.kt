package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Events sent as notifications on the [NotificationPorts.NOTIFICATION_RPC] port.
 */
@Serializable
sealed class NotificationEvent {
    /**
     * A ping with current notification stats
     */
    @Serializable
    data class Ping(val seq: Long, val count:Int) : NotificationEvent()

    /**
     * The server informs it seen all notifications up to [readUpTo] included.
     */
    @Serializable
    data class Read(val readUpTo: Long) : NotificationEvent()
}
