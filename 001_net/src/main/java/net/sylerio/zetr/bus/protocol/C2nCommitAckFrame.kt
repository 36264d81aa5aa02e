/*
 * Serializable frame pairing a blockId with an optional WireError, null by default.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nCommitAckFrame(
    val blockId: BlockId,
    val error: WireError? = null,
) {

}
