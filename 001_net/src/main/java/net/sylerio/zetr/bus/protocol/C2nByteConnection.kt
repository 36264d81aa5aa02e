/*
 * Connection contract where received frames arrive as a Flow, while send and close suspend.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.coroutines.flow.Flow

/**
 * Byte-oriented client-to-node connection.
 */
interface C2nByteConnection {
    val incoming: Flow<BinaryData>

    suspend fun send(frame: BinaryData)

    suspend fun close()
}
