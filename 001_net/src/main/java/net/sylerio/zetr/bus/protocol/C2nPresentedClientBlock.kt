package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * The constructor is private, so outside code cannot build instances directly, only obtain them.
 */
@Serializable
data class C2nPresentedClientBlock private constructor(
    val blockId: BlockId,
    private val block: ClientBlock
)
