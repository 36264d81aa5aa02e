/*
 * Serializable reply carrying a block id and an optional wire error, which defaults to null.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nPublishAckFrame(
    val blockId: BlockId,
    val error: WireError? = null
)
