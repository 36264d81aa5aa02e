/*
 * Storage contract for outbound blocks waiting to be sent, plus a separate quarantine list.
 * Removal is by block id and returns a Boolean.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BlockId

interface E2eOutboundQueueStore {
    suspend fun listQueuedOutbound(): List<E2eQueuedOutboundBlock>
    suspend fun putQueuedOutbound(entry: E2eQueuedOutboundBlock)
    suspend fun removeQueuedOutbound(blockId: BlockId): Boolean
    suspend fun listQuarantinedOutbound(): List<E2eQueuedOutboundBlock>
    suspend fun putQuarantinedOutbound(entry: E2eQueuedOutboundBlock)
}
