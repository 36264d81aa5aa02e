/*
 * Contract for a client bus session: connection-state flow, stream of delivered blocks, and
 * suspending publish, commit and close.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface ClientSession {
    val clientId: BinaryData
    val connectionState: StateFlow<ConnectionState>
    val incoming: Flow<DeliveredClientBlock>

    suspend fun publish(block: ClientBlock): BlockId
    suspend fun commit(blockId: BlockId)
    suspend fun close()
}
