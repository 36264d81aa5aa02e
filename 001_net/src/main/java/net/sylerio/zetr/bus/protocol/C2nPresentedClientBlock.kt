package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * A block as the client presents it for publishing, with the id the client computed.
 */
@Serializable
data class C2nPresentedClientBlock(
    val blockId: BlockId,
    val block: ClientBlock
)
