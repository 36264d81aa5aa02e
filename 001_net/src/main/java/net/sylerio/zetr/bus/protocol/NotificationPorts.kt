package net.sylerio.zetr.bus.protocol

object NotificationPorts {
    /**
     * Port used to send notification events.
     */
    @JvmStatic
    val NOTIFICATION_RPC: UShort = 0xA82Au
}
