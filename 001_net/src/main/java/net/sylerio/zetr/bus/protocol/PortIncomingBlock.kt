package net.sylerio.zetr.bus.protocol

/**
 * Decrypted incoming block with commit hook.
 * Call [commit] when your local handling is complete.
 */
class PortIncomingBlock internal constructor(
    private val delivered: DeliveredClientBlock,
    private val commitAction: suspend () -> Boolean,
) {
    /**
     * Each call runs the commit hook again; the returned flag comes straight from that hook.
     */
    suspend fun commit(): Boolean = commitAction()
    val payload: BinaryData get() = delivered.block.payload
    val fromPort: Port get() = delivered.block.fromPort
    val fromId: PrincipalId get() = delivered.block.from
}
