/*
 * Describes an open app session that exposes its bus session, connection state stream and device
 * id.
 */
package net.sylerio.zetr.zetr

import kotlinx.coroutines.flow.StateFlow
import net.sylerio.zetr.bus.protocol.ClientSession
import net.sylerio.zetr.bus.protocol.ConnectionState

interface ClientAppSession {
    val session: ClientSession
    /**
     * Unless overridden, returns the same object as session.
     */
    val rpcSession: ClientSession
        get() = session
    val connectionState: StateFlow<ConnectionState>
    val deviceId: String

    suspend fun close()
}
