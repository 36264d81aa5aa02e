package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Live delivery envelope pairing a delivered [ClientBlock] with its [BlockId].
 */
@Serializable
data class DeliveredClientBlock(val blockId: BlockId, val block: ClientBlock)
