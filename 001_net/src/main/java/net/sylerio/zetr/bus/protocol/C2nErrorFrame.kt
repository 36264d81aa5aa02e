/*
 * Wraps a single WireError as the payload of a kotlinx-serializable frame.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data class C2nErrorFrame(
    val error: WireError
)
