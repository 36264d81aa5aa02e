/*
 * Wraps a list of binary records as one serializable response.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * The constructor does no checks, so an empty records list is accepted.
 */
@Serializable
data class VaultBlobsResponse(
    val records: List<BinaryData>,
)
