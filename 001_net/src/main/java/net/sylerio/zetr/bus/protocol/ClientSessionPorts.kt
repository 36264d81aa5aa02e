/*
 * Opens a port connection on a session through SessionPortManagers; defaults are no port id and
 * Int.MAX_VALUE capacity.
 */
package net.sylerio.zetr.bus.protocol

suspend fun ClientSession.open(
    portId: UShort? = null,
    inboxCapacity: Int = Int.MAX_VALUE,
): ClientPortConnection =
    SessionPortManagers.open(
        session = this,
        port = portId,
        queueCapacity = inboxCapacity,
    )
