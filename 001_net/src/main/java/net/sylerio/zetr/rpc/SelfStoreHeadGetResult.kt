/*
 * Serializable reply to a slot head read, whose head defaults to null.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.zetr.bus.protocol.SelfStoredHead

@Serializable
data class SelfStoreHeadGetResult(
    val head: SelfStoredHead? = null,
)
