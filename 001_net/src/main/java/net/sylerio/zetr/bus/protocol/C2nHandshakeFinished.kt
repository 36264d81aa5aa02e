/*
 * Carries a transcript hash as BinaryData in a kotlinx-serializable frame.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nHandshakeFinished(
    val transcriptHash: BinaryData,
)
