package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.E2ePrekeyBundle

/**
 * Bundle stays serialized despite being private; it is the whole payload.
 */
@Serializable
data class E2ePrekeyPutRequest(
    private val bundle: E2ePrekeyBundle,
)
