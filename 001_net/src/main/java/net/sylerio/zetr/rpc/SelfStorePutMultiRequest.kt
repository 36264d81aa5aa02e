package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

/**
 * Batched request carrying several self-store put requests.
 */
@Serializable
data class SelfStorePutMultiRequest(
    val puts: List<SelfStorePutRequest>,
)
