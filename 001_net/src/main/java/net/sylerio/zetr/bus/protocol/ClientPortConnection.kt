/*
 * Handle on one port: publish blocks, getting their BlockIds, collect incoming blocks, and close.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.Flow

interface ClientPortConnection {
    val port: UShort

    val incoming: Flow<PortIncomingBlock>

    suspend fun publish(block: ClientBlock): BlockId

    suspend fun close()
}
