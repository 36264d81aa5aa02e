package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * C2N wire frame to publish a presented client block.
 */
@Serializable
data class C2nPublishFrame(
    val presented: C2nPresentedClientBlock
)
