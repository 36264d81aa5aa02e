/*
 * Serializable bus message envelope: type, request id, sending node, send time in milliseconds,
 * optional tenant and auth trailer.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class BusMessage(
    @Unsigned val version: Int = 1,
    val tenantId: String? = null,
    val messageType: MessageType,
    val requestId: String,
    val sourcePeerId: NodeId,
    val sentAtMs: Long,
    val auth: AuthTrailer? = null,
)
