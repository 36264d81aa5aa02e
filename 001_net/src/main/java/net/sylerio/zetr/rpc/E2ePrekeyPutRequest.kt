package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle

/**
 * The bundle is the whole payload.
 */
@Serializable
data class E2ePrekeyPutRequest(
    val bundle: E2ePrekeyBundle,
)
