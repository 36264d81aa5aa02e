package net.sylerio.zetr.bus.protocol

/**
 * Default inboxCapacity of Int.MAX_VALUE puts no practical limit on the inbox.
 */
suspend fun ClientSession.open(
    portId: UShort? = null,
    inboxCapacity: Int = Int.MAX_VALUE,
): SessionPortManager =
    SessionPortManagers.open(
        session = this,
        portId = portId,
        inboxCapacity = inboxCapacity,
    )
