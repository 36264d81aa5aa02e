/*
 * Serializable reply carrying the requested blob, which defaults to null when none is given.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.SelfStoredBlob

@Serializable
data class SelfStoreBlobGetResult(
    val blob: SelfStoredBlob? = null,
)
