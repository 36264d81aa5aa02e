/*
 * Holds a queued outbound client block together with the time it was enqueued and its retry and
 * failure history.
 */
package net.sylerio.zetr.rpc

data class E2eQueuedOutboundBlock(
    val block: net.sylerio.zetr.bus.protocol.ClientBlock,
    val enqueuedAtMs: Long,
    val retryCount: Int = 0,
    val lastFailureAtMs: Long? = null,
    val lastFailureReason: String? = null,
) {
    /**
     * Read from the wrapped block on every access, so it always matches that block's id.
     */
    val blockId: net.sylerio.zetr.bus.protocol.BlockId
        get() = block.blockId
}
